package de.fenlera.fhir.lib;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.CharsetEncoder;

import org.jetbrains.annotations.NotNull;

/**
 * Writes the linebreak at the end, but not in between.
 */
public class EDIFACTOutputStreamWriter extends OutputStreamWriter {

	private static final String LINE_BREAK = "'\r\n";


	public EDIFACTOutputStreamWriter(final OutputStream out, final CharsetEncoder charsetEncoder) {
		super(out, charsetEncoder);
	}


	//only writeLine may be used
	@Override
	public void write(@NotNull final String str) {
		throw new UnsupportedOperationException();
	}

	public void writeLine(String input) throws IOException {
		//strip trailing separators
		while(input.endsWith("+")){
			input=input.substring(0, input.length()-1);
		}

		super.write(input);
		super.write(LINE_BREAK);
	}
}
