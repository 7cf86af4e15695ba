/*
 * Adds nothing to TabReader; it only passes the reader to the superclass constructor.
 */
package app.util;

import java.io.Reader;

/**
 * A TabReader under the name its callers use: reads tab-separated rows from a reader.
 */
public class DelimitedReader extends TabReader {

    public DelimitedReader(Reader reader) {
        super(reader);
    }
}
