/*
 * Gives line reading a one-line lookahead: a pushed-back line is returned by the next nextLine
 * call, and only one line may be held at a time.
 */
package app.io;

import java.io.BufferedReader;
import java.io.IOException;

class PushbackLineReader {
	BufferedReader reader;
	String p;

	PushbackLineReader(BufferedReader reader) {
		this.reader = reader;
	}

	public String nextLine() throws IOException {
		if (p != null) {
			String ret = p;
			p = null;
			return ret;
		} else
			return reader.readLine();
	}

	public void pushBack(String value) {
		if (p != null)
			throw new IllegalStateException();
		p = value;
	}
}
