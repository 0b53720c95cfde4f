/*
 * Describes one segment part through an int order, several format strings and a fixValue, plus
 * four independent Source references.
 */
package de.fenlera.fhir.lib.mapping;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EDIFACTRowSegmentPart {
    private int order;
    private String name;
    private String stellen;
    private String dezimalStellen;
    private String feldtyp;
    private String feldart;
    private String fixValue;
    private Source source;
    private Source source2;
    private Source source3;
    private Source source4;
}
