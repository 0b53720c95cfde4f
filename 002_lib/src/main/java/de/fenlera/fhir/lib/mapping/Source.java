/*
 * Holds an identifier, entry and xpath, three extra xpath strings, boolean flags defaulting to
 * false, and Integer bounds that may be null.
 */
package de.fenlera.fhir.lib.mapping;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Source {
    private String sourceIdentifier;
    private String entry;
    private String xpath;
    private boolean unique;
    private boolean date;
    private boolean time;
    private Integer min;
    private Integer max;
    private String xpathExtension1;
    private String xpathExtension2;
    private String xpathExtension3;
}
