/*
 * Maps order 2 to a code derived from three XPath reads and order 3 to the first non-empty of two
 * sources; any other order throws.
 */
package de.fenlera.fhir.lib.lines;

import de.fenlera.fhir.lib.FhirXpathReader;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegment;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegmentPart;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class ZDCLineImpl {

	public static String getZDC(EDIFACTRowSegment segment, EDIFACTRowSegmentPart segmentPart, List<Node> nodes,
			FhirXpathReader xpathReader) throws XPathExpressionException {
		String mappingResult = null;

		switch (segment.getOrder()) {
		case 2:
			mappingResult = getZDC02(segmentPart, nodes, xpathReader);
			break;


		case 3:
			mappingResult = getZDC03(segmentPart, nodes, xpathReader);
			break;

		default:
			throw new RuntimeException("Mapping passt nicht zur Implementierung");
		}
		return mappingResult;
	}

	private static String getZDC02(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader)
			throws XPathExpressionException {
		String s1 = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
		String s2 = xpathReader.readString(segmentPart.getSource2().getXpath(), nodes);
		String s3 = xpathReader.readString(segmentPart.getSource3().getXpath(), nodes);

		// A read counts as present only when it is non-null and non-empty. When both are present,
		// the source2 check wins because it is tested first.
		boolean datentyp1IK = s2 != null && !s2.isEmpty();
		boolean datentyp2DAV = s3 != null && !s3.isEmpty();

		// A source value of 1 gives 3 when source2 is present and 1 when only source3 is present;
		// a value of 2 gives 4 or 2 in the same way. Any other combination falls through to an
		// empty string rather than an error.
		if ("1".equals(s1) && datentyp1IK) {
			return "3";
		} else if ("1".equals(s1) && datentyp2DAV) {
			return "1";
		} else if ("2".equals(s1) && datentyp1IK) {
			return "4";
		} else if ("2".equals(s1) && datentyp2DAV) {
			return "2";
		}

		return "";
	}

	private static String getZDC03(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader)
			throws XPathExpressionException {
		String s1 = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);

		if (s1 != null && !s1.isEmpty()) {
			return s1;
		}

		// Reached only when source is empty or null, and its result is returned as is, even when
		// empty.
		return xpathReader.readString(segmentPart.getSource2().getXpath(), nodes);

	}

}
