/*
 * Lombok-generated accessors pair a Source with nested EDIFACTRow entries.
 */
package de.fenlera.fhir.lib.mapping;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EDIFACTChild {
    private Source childIterator;
    private List<EDIFACTRow> childRows;
}
