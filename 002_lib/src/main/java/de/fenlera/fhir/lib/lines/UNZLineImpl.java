/*
 * Renders the message counter as plain decimal text without padding.
 */
package de.fenlera.fhir.lib.lines;

public class UNZLineImpl {

	public static String getUNZ02(int unhCounter) {
		return String.format("%d", unhCounter);
	}

}
