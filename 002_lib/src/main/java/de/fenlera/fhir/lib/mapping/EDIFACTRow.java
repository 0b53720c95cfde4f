/*
 * Each row carries an int order, a fixValue string, segments and EDIFACTChild groups whose rows
 * nest recursively.
 */
package de.fenlera.fhir.lib.mapping;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EDIFACTRow {
    private String line;
    private int order;
    private String fixValue;
    private List<EDIFACTRowSegment> segments;
    private List<EDIFACTChild> children;
}
