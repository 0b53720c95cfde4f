/*
 * Maps an EDIFACT element by segment order, and only order 2 is handled: it evaluates the part's
 * source XPath against the given nodes and returns the text.
 */
package de.fenlera.fhir.lib.lines;

import de.fenlera.fhir.lib.FhirXpathReader;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegment;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegmentPart;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class NPBLineImpl {


	public static String getNPB(EDIFACTRowSegment segment, EDIFACTRowSegmentPart segmentPart, List<Node> nodes,
			FhirXpathReader xpathReader) throws XPathExpressionException {
		String mappingResult = null;

		switch (segment.getOrder()) {
		case 2:
			mappingResult = getNPB02(segmentPart, nodes, xpathReader);
			break;

		default:
			// This throws without a message, so an unmatched order is identified only by the stack
			// trace.
			throw new RuntimeException();
		}

		return mappingResult;
	}


	private static String getNPB02(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader)
			throws XPathExpressionException {
		return xpathReader.readString(segmentPart.getSource().getXpath(), nodes);

	}

}
