/*
 * Adds nextRow, a public name for TabReader.readRow, so rows can be pulled one at a time until
 * null.
 */
package app.util;

import java.io.IOException;
import java.io.Reader;

/**
 * A TabReader read row by row with nextRow.
 */
public class TabDelimitedReader extends TabReader {

    public TabDelimitedReader(Reader reader) {
        super(reader);
    }

    /**
     * The next row split on tabs, or null at end of input.
     */
    public String[] nextRow() throws IOException {
        return readRow();
    }
}
