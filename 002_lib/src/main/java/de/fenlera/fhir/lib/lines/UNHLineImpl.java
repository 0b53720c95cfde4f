/*
 * Builds header elements by segment order: order 2 joins a source value, or a fixed literal when a
 * flag reads "true", with the running message counter; order 3 derives a code from the invoice
 * billing period; order 4 returns getKostentraegerIk; any other order throws. getUNH02 is public
 * because UNTLineImpl reuses it.
 */
package de.fenlera.fhir.lib.lines;

import de.fenlera.fhir.lib.EDIFACTException;
import de.fenlera.fhir.lib.FhirXpathReader;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegment;
import de.fenlera.fhir.lib.mapping.EDIFACTRowSegmentPart;
import de.fenlera.fhir.lib.model.Invoice;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class UNHLineImpl {

	private static final Logger log = LoggerFactory.getLogger(UNHLineImpl.class);

	public static String getUNH(EDIFACTRowSegment segment, EDIFACTRowSegmentPart segmentPart, List<Node> nodes,
			FhirXpathReader xpathReader, int unhCounter, Invoice invoice) throws XPathExpressionException {

		if (segment.getOrder() == 2) {
			return getUNH02(segmentPart, nodes, xpathReader, unhCounter);
		} else if (segment.getOrder() == 4) {
			return getUNH04(invoice);
		} else if (segment.getOrder() == 3) {
			return getUNH03(invoice);
		}

		throw new RuntimeException("Mapping passt nicht zur Implementierung");
	}

	public static String getUNH02(EDIFACTRowSegmentPart segmentPart, List<Node> nodes, FhirXpathReader xpathReader,
			int unhCounter) throws XPathExpressionException {

		StringBuilder res = new StringBuilder();

		String source2Result = xpathReader.readString(segmentPart.getSource2().getXpath(), nodes);

		// The flag comes from source2, and only the exact string "true" selects the fixed literal;
		// in that case source is not read at all.
		if ("true".equals(source2Result)) {
			res.append("999900009");
		} else {
			String source1Result = xpathReader.readString(segmentPart.getSource().getXpath(), nodes);
			res.append(source1Result);
		}
		// The counter is zero-padded to five digits, so 42 becomes 00042; a value above 99999
		// keeps all its digits and lengthens the result.
		res.append(String.format("%05d", unhCounter));

		return res.toString();
	}

	private static String getUNH03(Invoice invoice) {
		try {
			// The period must begin with four year digits and two month digits. Branches run
			// newest first, so the first threshold that matches wins; for example, year 2022 with
			// month 7 passes the first test and gives 21.
			String abrechnungszeitraum = invoice.getAbrechnungszeitraum();
			int year = Integer.parseInt(abrechnungszeitraum.substring(0, 4));
			int month = Integer.parseInt(abrechnungszeitraum.substring(4, 6));

			if (year > 2022 || (year == 2022 && month > 6)) {
				return "21";
			} else if (year > 2021 || (year == 2021 && month > 6)) {
				return "20";
			} else if (year > 2017 || (year == 2017 && month > 6)) {
				return "19";
			} else if (year > 2016 || (year == 2016 && month > 6)) {
				return "18";
			} else if (year > 2015 || (year == 2015 && month > 3)) {
				return "17";
			} else if (year > 2012 || (year == 2012 && month > 7)) {
				return "16";
			} else if (year > 2010 || (year == 2010 && month > 8)) {
				return "15";
			} else if (year > 2009) {
				return "14";
			} else if (year > 2007) {
				return "12";
			} else {
				throw new EDIFACTException("Zum Abrechnungszeitraum gibt es keine zugeordnete ABRP-Nummer");
			}
		} catch (Exception e) {
			log.error("Abrechnungszeitraum zur Ermittlung der ABRP-Nummer konnte nicht gelesen werden");
			throw e;
		}
	}

	private static String getUNH04(Invoice invoice) {

		return invoice.getKostentraegerIk();
	}

}
