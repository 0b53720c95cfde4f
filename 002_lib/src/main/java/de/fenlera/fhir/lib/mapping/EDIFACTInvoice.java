/*
 * Holds XPath expression strings, one per field, with Lombok generating the getters and setters;
 * nothing here evaluates them.
 */
package de.fenlera.fhir.lib.mapping;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EDIFACTInvoice {
    private String invoiceNodeBundleReferencesXPath;
    private String recipientXPath;
    private String rechnungsnummerXPath;
    private String rechnungsdatumXPath;
    private String rechnungsartXPath;
    private String abrechnungszeitraumXPath;
    private String kostentraegerIkXPath;
}
