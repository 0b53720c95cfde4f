/*
 * Serializable holder of a single timestamp kept as a String.
 */
package de.fenlera.fhir.lib.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SammelrechnungBundle implements Serializable {
    private String timestamp;
}
