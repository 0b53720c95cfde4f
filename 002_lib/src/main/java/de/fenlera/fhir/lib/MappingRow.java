/*
 * Names three mapping rows, carrying the numbers 0, 1 and 2.
 */
package de.fenlera.fhir.lib;

public enum MappingRow {

	UNA_ROW(0),
	UNB_ROW(1),
	UNZ_ROW(2);
	private final int rowNumber;

	MappingRow(final int rowNumber) {
		this.rowNumber = rowNumber;
	}

	public int getValue() {
		return this.rowNumber;
	}
}
