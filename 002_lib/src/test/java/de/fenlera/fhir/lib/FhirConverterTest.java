/*
 * Tests `FhirConverter` in memory: each builds a Sammelrechnung with `Ta7Input`, converts it to
 * ISO-8859-1 EDIFACT and compares the resulting lines. One test fixes the whole expected
 * interchange. A parameterized test checks the lines that change with the profile version. Others
 * change single input values with `String.replace` and check the affected lines or the exception
 * for invalid input. The expected amounts use decimal commas, which the tests pin by fixing the
 * default locale.
 */
package de.fenlera.fhir.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class FhirConverterTest {

	@BeforeAll
	static void germanNumbers() {
		// `Locale.setDefault` is JVM-wide and is not restored, so it also applies to later tests
		// in the same JVM.
		Locale.setDefault(Locale.GERMANY);
	}

	private static List<String> convert(final String input) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Try-with-resources closes the converter, and with it its writer, before the bytes are
		// read.
		try (FhirConverter converter = new FhirConverter(out, StandardCharsets.ISO_8859_1)) {
			converter.convert(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), false);
		}
		// Splits on the segment terminator plus CRLF. `split` drops the trailing empty element, so
		// the last line carries no terminator, and `UNA:+,? '` becomes `UNA:+,? `.
		return Arrays.asList(out.toString(StandardCharsets.ISO_8859_1).split("'\r\n"));
	}

	private static String line(final List<String> lines, final String tag) {
		// Matches on the tag plus `+`, so a bare segment such as `SRD` is never found. If no line
		// matches, `orElseThrow` throws `NoSuchElementException`.
		return lines.stream().filter(l -> l.startsWith(tag + "+")).findFirst().orElseThrow();
	}

	@Test
	void convertsTa7SammelrechnungToEdifact() throws Exception {
		// Seventeen lines are expected: UNA, UNB, fourteen message lines from UNH to UNT, and UNZ.
		// The fourteen match the count in `UNT+14`.
		final List<String> lines = convert(Ta7Input.sammelrechnung("1.3", Ta7Input.E_REZEPT, Ta7Input.ABGABEDATEN));

		assertEquals(List.of("UNA:+,? ",
				"UNB+UNOC:3+308412345+101575519+20240205+ARZABR00001",
				"UNH+30841234500001+21+109500969",
				"REC+R4711+20240201+3+20240101",
				"INV+X234567890+10000++00",
				"NAD+109500969+987654321+19800517+Lukasz Ann?+a",
				"ZUP+838382202+20240110++2+++++0++++1++++++++++X-MVO1von3+838382202",
				"ZDR+20240205:101112",
				"BES+20,50",
				"EFP+01234567+2+20,50++++LOT1+7+2+++++0,00",
				"NPB+160.000.100.000.001.05",
				"SRD",
				"ZDC",
				"ZDP+01234567++1,000000+25,50",
				"ZDB+-25,50",
				"UNT+14+30841234500001",
				"UNZ+1+ARZABR00001"), lines);
	}

	/**
	 * The version column selects the mapping and its version rules. The period column replaces
	 * every occurrence of the default period value in the input. Reading the columns: versions
	 * before 1.2 add a sixth INV element, zero-fill the end of ZUP and write the ZDP factor
	 * without decimals. From 1.3 on, INV has five elements. From 1.4 on, ZUP also carries the
	 * denominator of the Mehrfachverordnung numbering.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"1.0.1|2024-01-01|INV+X234567890+10000++00+109500969|ZUP+838382202+20240110++2+++++0++++1+++++++++++000000000|ZDP+01234567++1+25,50",
			"1.0.4|2024-01-01|INV+X234567890+10000++00+109500969|ZUP+838382202+20240110++2+++++0++++1+++++++++++000000000|ZDP+01234567++1+25,50",
			"1.0.6|2024-01-01|INV+X234567890+10000++00+109500969|ZUP+838382202+20240110++2+++++0++++1+++++++++++000000000|ZDP+01234567++1+25,50",
			"1.1.0|2024-01-01|INV+X234567890+10000++00+109500969|ZUP+838382202+20240110++2+++++0++++1+++++++++++000000000|ZDP+01234567++1+25,50",
			"1.2|2024-01-01|INV+X234567890+10000++00+109500969|ZUP+838382202+20240110++2+++++0++++1++++++++++X-MVO1+838382202|ZDP+01234567++1,000000+25,50",
			"1.3|2023-12-01|INV+X234567890+10000++00|ZUP+838382202+20240110++2+++++0++++1++++++++++X-MVO1+838382202|ZDP+01234567++1,000000+25,50",
			"1.4|2024-01-01|INV+X234567890+10000++00|ZUP+838382202+20240110++2+++++0++++1++++++++++X-MVO1von3+838382202|ZDP+01234567++1,000000+25,50",
			"1.5|2024-01-01|INV+X234567890+10000++00|ZUP+838382202+20240110++2+++++0++++1++++++++++X-MVO1von3+838382202|ZDP+01234567++1,000000+25,50"})
	void convertsEachVersionWithItsRules(final String version, final String period, final String inv, final String zup, final String zdp) throws Exception {
		final List<String> lines = convert(Ta7Input.sammelrechnung(version, Ta7Input.E_REZEPT, Ta7Input.ABGABEDATEN).replace("2024-01-01", period));

		assertEquals(inv, line(lines, "INV"));
		assertEquals(zup, line(lines, "ZUP"));
		assertEquals(zdp, line(lines, "ZDP"));
	}

	/**
	 * Builds a nested extension whose `Schluessel` sub-extension carries the given code.
	 */
	private static String key(final String url, final String code) {
		return "<extension url='" + url + "'><extension url='Schluessel'><valueCodeableConcept><coding><code value='" + code + "'/></coding></valueCodeableConcept></extension></extension>";
	}

	@Test
	void rulesFollowTheInputValues() throws Exception {
		// Removes the birth date and changes the codes that stand directly before the
		// Mehrfachverordnung and payor markup; the anchors in the search strings pick which code
		// is changed.
		final String eRezept = Ta7Input.E_REZEPT.replace("<birthDate value='1980-05-17'/>", "")
				.replace("<code value='1'/></valueCoding></extension><extension url='Mehrfach", "<code value='0'/></valueCoding></extension><extension url='Mehrfach")
				.replace("<code value='1'/></valueCoding></extension><payor>", "<code value='2'/></valueCoding></extension><payor>");
		// Adds a Zentralabrechnung flag, removes the lot, changes the Artikelart, adds two Rabatt
		// keys, renames the Wunscharzneimittel extension and marks the dispense as not
		// substituted.
		final String abgabedaten = Ta7Input.ABGABEDATEN.replace("<extension url='Artikelart'>", "<extension url='Zentralabrechnung'><valueBoolean value='true'/></extension><extension url='Artikelart'>")
				.replace("<batch><lotNumber value='LOT1'/></batch>", "").replace("<valueCode value='1'/>", "<valueCode value='3'/>")
				.replace("<extension url='Markt'><extension url='Wunscharzneimittel'>", key("Rabattvertragserfuellung", "2") + key("PreisguenstigesFAM", "3") + "<extension url='Markt'><extension url='Schluessel'>").replace("value='true'/></substitution>", "value='false'/></substitution>");
		// The Kostentraeger changes, but the Coverage payor keeps its old value.
		final String input = Ta7Input.sammelrechnung("1.1", eRezept, abgabedaten).replace("<value value='109500969'/></valueIdentifier>", "<value value='123456789'/></valueIdentifier>");

		final List<String> lines = convert(input);

		assertEquals("UNH+99990000900001+21+123456789", line(lines, "UNH"));
		assertEquals("INV++20000++00+109500969", line(lines, "INV"));
		// The missing birth date is written as eight zeros.
		assertEquals("NAD+109500969+987654321+00000000+Lukasz Ann?+a", line(lines, "NAD"));
		assertEquals("EFP+01234567+2+20,50+++++6+1+++++5,00", line(lines, "EFP"));
		// The message still has 14 lines, and UNT repeats the changed UNH reference.
		assertEquals("UNT+14+99990000900001", line(lines, "UNT"));
	}

	@Test
	void factorBeforeJuly2022HasNoDecimals() throws Exception {
		// Moves the handover earlier; unlike the 1.2 row of the parameterized test, ZDP then
		// writes the factor as plain `1`.
		final String abgabedaten = Ta7Input.ABGABEDATEN.replace("<whenHandedOver value='2024-01-12'/>", "<whenHandedOver value='2021-08-12'/>");

		assertEquals("ZDP+01234567++1+25,50", line(convert(Ta7Input.sammelrechnung("1.2", Ta7Input.E_REZEPT, abgabedaten)), "ZDP"));
	}

	@Test
	void rejectsInvalidInput() throws Exception {
		final String valid = Ta7Input.sammelrechnung("1.3", Ta7Input.E_REZEPT, Ta7Input.ABGABEDATEN);

		// The error for an unknown version names that version.
		assertTrue(assertThrows(EDIFACTException.class, () -> convert(valid.replace("Bundle|1.3", "Bundle|9.9"))).getMessage().contains("9.9"));
		assertEquals("Pflichtfeld darf nicht leer sein: Absender", assertThrows(RuntimeException.class, () -> convert(valid.replace("<issuer><identifier><value value='308412345'/>", "<issuer><identifier><value value=''/>")))
				.getMessage());
		// The Sammelrechnung identifier is shortened by one digit, from 11 to 10 characters.
		assertEquals("Dateiname fehlerhaft", assertThrows(EDIFACTException.class, () -> convert(valid.replace("ARZFHR00001", "ARZFHR0001"))).getMessage());
		final String withoutLot = Ta7Input.ABGABEDATEN.replace("<batch><lotNumber value='LOT1'/></batch>", "");
		// Under 1.3 a missing lot leaves a required segment empty and throws, while the 1.1 input
		// in `rulesFollowTheInputValues` converts without it.
		assertEquals("Segment darf nicht leer sein", assertThrows(EDIFACTException.class, () -> convert(Ta7Input.sammelrechnung("1.3", Ta7Input.E_REZEPT, withoutLot))).getMessage());
	}
}
