/*
 * Maps trailer elements. Order 2 prints the per-message line counter in plain decimal, and order 3
 * delegates to UNHLineImpl.getUNH02, so with the same sources, nodes and counter it repeats the
 * header's reference text exactly; any other order throws.
 */
package de.fenlera.fhir.lib.lines;

import de.fenlera.fhir.lib.FhirXpathReader;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegment;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegmentPart;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class UNTLineImpl {

	public static String getUNT(EDIFACTRowSegment segment, EDIFACTRowSegmentPart segmentPart, List<Node> nodes,
			FhirXpathReader xpathReader, int unhCounter, int unhLineCounter) throws XPathExpressionException {
		String mappingResult;
		switch (segment.getOrder()) {
		case 2:
			mappingResult = getUNT02(unhLineCounter);
			break;
		case 3:
			mappingResult = UNHLineImpl.getUNH02(segmentPart, nodes, xpathReader, unhCounter);
			break;
		default:
			throw new RuntimeException("Mapping passt nicht zu Implementierung");
		}
		return mappingResult;
	}

	private static String getUNT02(int unhLineCounter) {
		return String.format("%d", unhLineCounter);
	}

}
