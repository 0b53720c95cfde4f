/*
 * Rewrites an 11-character name read by XPath, keeping its first three and last five characters
 * and mapping the middle three: FHR becomes ABR, FK plus a digit becomes KO plus that digit, and
 * anything else stays as it is.
 */
package de.fenlera.fhir.lib.lines;

import de.fenlera.fhir.lib.EDIFACTException;
import de.fenlera.fhir.lib.FhirXpathReader;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegmentPart;

import java.util.List;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class UNBLineImpl {

	public static String getUNB(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader fhirXPathReader)
			throws XPathExpressionException {

		String rawFilename = fhirXPathReader.readString(segmentPart.getSource().getXpath(), nodes);

		// Any other length is rejected so that the fixed substrings below cannot go out of range.
		if (rawFilename.length() != 11) {
			throw new EDIFACTException("Dateiname fehlerhaft");
		}

		StringBuilder result = new StringBuilder();

		result.append(rawFilename, 0, 3);

		String middle = rawFilename.substring(3, 6);
		if (middle.equals("FHR")) {
			result.append("ABR");
		} else if (Pattern.matches("FK[0-9]", middle)) {
			result.append("KO");
			result.append(middle.charAt(2));
		} else {
			result.append(middle);
		}

		result.append(rawFilename, 6, 11);

		return result.toString();
	}

}
