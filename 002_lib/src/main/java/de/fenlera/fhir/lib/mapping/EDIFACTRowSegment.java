/*
 * A segment holds an int order, a rule string and its list of parts.
 */
package de.fenlera.fhir.lib.mapping;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EDIFACTRowSegment {
    private int order;
    private List<EDIFACTRowSegmentPart> parts;
    private String rule;
}
