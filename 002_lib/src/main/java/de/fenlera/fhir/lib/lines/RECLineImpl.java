/*
 * Orders 2 to 5 return, unchanged, getRechnungsnummer, getRechnungsdatum, getRechnungsart and
 * getAbrechnungszeitraum of the invoice, and no XPath is read; any other order throws.
 */
package de.fenlera.fhir.lib.lines;

import de.fenlera.fhir.lib.mapping.EDIFACTRowSegment;
import de.fenlera.fhir.lib.model.Invoice;

public class RECLineImpl {

	public static String getREC(EDIFACTRowSegment segment, Invoice invoice) {
		String mappingResult;
		switch (segment.getOrder()) {
		case 2:
			mappingResult = invoice.getRechnungsnummer();
			break;
		case 3:
			mappingResult = invoice.getRechnungsdatum();
			break;
		case 4:
			mappingResult = invoice.getRechnungsart();
			break;
		case 5:
			mappingResult = invoice.getAbrechnungszeitraum();
			break;
		default:
			throw new RuntimeException("Mapping passt nicht zu Implementierung");
		}
		return mappingResult;
	}

}
