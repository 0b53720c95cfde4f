/*
 * Unchecked exception for EDIFACT conversion errors, with an optional wrapped cause.
 */
package de.fenlera.fhir.lib;

public class EDIFACTException extends RuntimeException{

	public EDIFACTException(final String message) {
		super(message);
	}

	public EDIFACTException(final String message, final Throwable cause) {
		super(message,cause);
	}
}
