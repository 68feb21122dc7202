package de.pelbeza.core.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads comma-separated lines from a stream. A field in double quotes may hold commas; two double quotes
 * inside such a field stand for one.
 */
public class CsvInputStreamReader implements AutoCloseable {

	private final BufferedReader reader;

	/**
	 * The line that {@link #readLine()} returns next, null at the end of the stream.
	 */
	private String nextLine;

	/**
	 * @param in the stream to read from.
	 * @param charset the charset of the stream.
	 * @throws IOException if the stream cannot be read.
	 */
	public CsvInputStreamReader(InputStream in, Charset charset) throws IOException {
		this.reader = new BufferedReader(new InputStreamReader(in, charset));
		// Reads one line ahead so ready() can detect the end of the stream without using up a
		// line.
		this.nextLine = reader.readLine();
	}

	/**
	 * @return true, while a line is left to read.
	 */
	public boolean ready() {
		return nextLine != null;
	}

	/**
	 * Reads the next line.
	 * @return the fields of the line, an empty list for an empty line.
	 * @throws IOException if the stream cannot be read.
	 */
	public List<String> readLine() throws IOException {
		// Call only while ready() is true, because nextLine is null at the end of the stream.
		String line = nextLine;
		nextLine = reader.readLine();

		List<String> fields = new ArrayList<>();
		if (line.isEmpty()) {
			return fields;
		}
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				// Inside quotes, a doubled quote adds one quote and skips the second. Any other
				// quote only toggles quoting and is dropped. Example: a,"b,""c""" gives [a,
				// b,"c"].
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append(c);
					i++;
				} else {
					quoted = !quoted;
				}
			} else if (c == ',' && !quoted) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		// The last field is added even when it is empty, so "a," gives two fields.
		fields.add(field.toString());
		return fields;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
