/*
 * Formats the bundle timestamp by part name. Datum gives the first eight characters after dashes
 * are removed, Uhrzeit gives six time digits, and any other name gives an empty string.
 */
package de.fenlera.fhir.lib.lines;

import de.fenlera.fhir.lib.mapping.EDIFACTRowSegmentPart;
import de.fenlera.fhir.lib.model.SammelrechnungBundle;

public class ZDRLineImpl {

	public static String getZDR(EDIFACTRowSegmentPart segmentPart, SammelrechnungBundle sammelrechnungBundle) {
		String mappingResult = "";

		if (segmentPart.getName().equals("Datum")) {
			mappingResult = sammelrechnungBundle.getTimestamp().replaceAll("-", "").substring(0, 8);
		} else if ("Uhrzeit".equals(segmentPart.getName())) {
			String tempString = sammelrechnungBundle.getTimestamp().replaceAll(":", "");

			// A short timestamp is zero-padded: a time of 12:34 leaves 15 characters after colon
			// removal, gets six zeros appended, and yields 123400.
			if (tempString.length() < 17) {
				tempString += "000000";
			}

			mappingResult = tempString.substring(11, 17);
		}
		return mappingResult;
	}

}
