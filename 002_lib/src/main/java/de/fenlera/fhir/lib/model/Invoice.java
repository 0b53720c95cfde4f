/*
 * Invoice value object with only String fields and Lombok accessors; any field never set stays
 * null.
 */
package de.fenlera.fhir.lib.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Invoice {
 private String rechnungsnummer;
 private String rechnungsdatum;
 private String rechnungsart;
 private String abrechnungszeitraum;
 private String inlandAusland;
 private String belegnummer;
 private String recipient;
 private String kostentraegerIk;
}
