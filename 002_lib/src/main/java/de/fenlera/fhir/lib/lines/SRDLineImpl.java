/*
 * Produces the order-2 element by concatenating two XPath reads on the same nodes, and any other
 * order throws.
 */
package de.fenlera.fhir.lib.lines;

import de.fenlera.fhir.lib.FhirXpathReader;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegment;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegmentPart;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class SRDLineImpl {

	public static String getSRD(EDIFACTRowSegment segment, EDIFACTRowSegmentPart segmentPart, List<Node> nodes,
			FhirXpathReader xpathReader) throws XPathExpressionException {

		String mappingResult;
		switch (segment.getOrder()) {
		case 2:
			mappingResult = getSRD02(segmentPart, nodes, xpathReader);
			break;
		default:
			throw new RuntimeException("Mapping passt nicht zu Implementierung");
		}
		return mappingResult;
	}

	/**
	 * Reads source and then source2 and joins them with no separator, so "AB" and "12" give
	 * "AB12"; a null from either read appears as the text "null" through string concatenation.
	 */
	private static String getSRD02(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader)
			throws XPathExpressionException {
		String s1 = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
		String s2 = xpathReader.readString(segmentPart.getSource2().getXpath(), nodes);
		
		return s1 + s2;
	}

}
