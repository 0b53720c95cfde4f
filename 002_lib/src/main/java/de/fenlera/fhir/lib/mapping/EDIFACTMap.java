/*
 * Aggregates a version string, a query string, an EDIFACTInvoice and a list of EDIFACTRow entries.
 */
package de.fenlera.fhir.lib.mapping;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EDIFACTMap {
    private String version;
    private String rezeptBundleQuery;
    private EDIFACTInvoice invoice;
    private List<EDIFACTRow> map;
}
