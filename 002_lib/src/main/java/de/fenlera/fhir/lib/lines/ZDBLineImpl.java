/*
 * Always maps through getZDB03, whatever the segment order. It reads an amount and a type string
 * by XPath and prints the signed amount with two decimals.
 */
package de.fenlera.fhir.lib.lines;

import de.fenlera.fhir.lib.FhirXpathReader;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegmentPart;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class ZDBLineImpl {

	public static String getZDB(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader)
			throws XPathExpressionException {
		return getZDB03(segmentPart, nodes, xpathReader);
	}

	private static String getZDB03(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader)
			throws XPathExpressionException {
		Double result = xpathReader.readDouble(segmentPart.getSource().getXpath(), nodes);

		String s2 = xpathReader.readString(segmentPart.getSource2().getXpath(), nodes);
		
		// deductions are written as negative amounts
		if("deduction".equals(s2) && result >= 0) {
			result *= -1;
		}

		// %.2f rounds half up and uses the default locale's decimal separator, so 12.5 read as a
		// deduction gives -12.50 under an English locale.
		return String.format("%.2f", result);
	}

}
