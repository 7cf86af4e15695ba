/*
 * Adds readHeader, which is readRow under another name, and read, which forwards to
 * TabReader.readFile.
 */
package app.util;

import java.io.IOException;
import java.io.Reader;

/**
 * A TabReader whose first row is the header.
 */
public class TableReader extends TabReader {

    public TableReader(Reader reader) {
        super(reader);
    }

    /**
     * Reads the next row, which for a fresh reader is the header; null when the input is empty.
     */
    public String[] readHeader() throws IOException {
        // Only the first call on a reader returns the header; later calls return the rows that
        // follow it.
        return readRow();
    }

    /**
     * All rows of the file except those starting with '#', the header included.
     */
    public static String[][] read(String fileName) throws IOException {
        return readFile(fileName);
    }
}
