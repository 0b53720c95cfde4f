/*
 * Prepares values for EDIFACT output and loads the JSON field mapping. fixAndEscapeString checks
 * one value against its mapping field, trims it to the allowed length, formats decimals and
 * escapes the EDIFACT control characters. loadMappingFile picks a classpath mapping by version,
 * and convertXmlDateToEdifactDate strips dashes from ISO dates.
 */
package de.fenlera.fhir.lib;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.fenlera.fhir.lib.mapping.EDIFACTMap;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegmentPart;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FhirConverterUtils {
	private static final Logger log = LoggerFactory.getLogger(FhirConverterUtils.class);


	static String fixAndEscapeString(final String str, final EDIFACTRowSegmentPart segmentPart) {
		String result= str;
		if (result == null) {
			throw new RuntimeException("Result darf nicht null sein. Leere Felder müssen als leere Strings dargestellt werden.");
		}
		// A null value is always rejected, but an empty one only for fields of type "M".
		if(result.isEmpty() && "M".equals(segmentPart.getFeldtyp())){
			throw new RuntimeException("Pflichtfeld darf nicht leer sein: " + segmentPart.getName());
		}

		//Stellen prüfen und ggf abschneiden
		if (segmentPart.getStellen() != null) {
			int minStellen = 0, maxStellen;
			// Length formats: "..n" sets only a maximum, "min|max" sets both, and a plain "n" sets
			// an exact length; e.g. "2|5" with "abcdefg" truncates to "abcde".
			if (segmentPart.getStellen().startsWith("..")) {
				final String substring = segmentPart.getStellen().substring(2);
				maxStellen = Integer.parseInt(substring);
			} else if (segmentPart.getStellen().contains("|")) {
				final String[] split = segmentPart.getStellen().split("\\|");
				minStellen = Integer.parseInt(split[0]);
				maxStellen = Integer.parseInt(split[1]);
			} else {
				minStellen = maxStellen = Integer.parseInt(segmentPart.getStellen());
			}

			if (result.length() > maxStellen) {
				result = result.substring(0, maxStellen);
			}

			// Truncation runs first, so only too-short mandatory values can fail here; lengths
			// count characters before decimal formatting and escaping.
			if (result.length() < minStellen && "M".equals(segmentPart.getFeldtyp())) {
				throw new RuntimeException("Anzahl der Benötigen Stellen Unterschritten " + result.length() + "/" + minStellen);
			}
		}

		if(!result.isEmpty() && segmentPart.getDezimalStellen()!=null){
			//fix comma
			final String normalized = result.replaceAll(",", ".");

			//make sure uses correct amount of decimal numbers
			final DecimalFormat df = new DecimalFormat("#.##");
			// The field's decimal count overrides the pattern, so "3,5" with "2" parses as 3.5 and
			// formats as 3.50, using the default locale's decimal separator.
			df.setMaximumFractionDigits(Integer.parseInt(segmentPart.getDezimalStellen()));
			df.setMinimumFractionDigits(Integer.parseInt(segmentPart.getDezimalStellen()));
			result=df.format(Double.parseDouble(normalized));
		}

		//einfaches Escaping
		result = result.replaceAll("\\?", "??");
		// "?" was doubled just before, so the escapes added here are not doubled again; "a+b"
		// becomes "a?+b".
		result = result.replaceAll("\\+", "?+");
		result = result.replaceAll(":", "?:");
		result = result.replaceAll("'", "?'");
		return result;
	}


	static EDIFACTMap loadMappingFile(final String version) throws IOException {
		try {
			log.debug("Lade Mapping");
			final String versionFileName = switch (version) {
				// These four versions share one mapping; e.g. "1.0.4" loads
				// mapping/mapping-1.1.json, while other versions use their own name.
				case "1.0.6", "1.0.4", "1.0.1", "1.1.0" -> "1.1";
				default -> version;
			};
			final String fullVersionPath="mapping/mapping-" + versionFileName + ".json";
			final InputStream resourceAsStream = FhirConverter.class.getClassLoader().getResourceAsStream(fullVersionPath);
			final EDIFACTMap edifactMap = new ObjectMapper().readValue(resourceAsStream, EDIFACTMap.class);
			log.info("Mapping Version: {}", edifactMap.getVersion());
			return edifactMap;
		} catch (final Exception ex) {
			// Any failure while finding, reading or parsing the resource becomes an
			// EDIFACTException naming the requested version.
			throw new EDIFACTException("Fehler beim Laden der Mapping-Version für " + version, ex);
		}
	}

	public static String convertXmlDateToEdifactDate(final String input) {
		//yyyy-MM-dd -> yyyyMMdd
		String result = input.replaceAll("-", "");
		// "2023-04-05T10:00:00" first becomes "20230405T10:00:00", then "20230405".
		if (result.length() > 8) {
			result = result.substring(0, 8);
		}
		return result;
	}
}
