/*
 * Static-only holder that forwards the reader to TabReader.readAll and returns the whole table
 * from one call.
 */
package app.util;

import java.io.IOException;

/**
 * Reads a whole tab-separated text table into rows of cells, as TabReader.readAll.
 */
public class RowReader {

    private RowReader() {
    }

    /**
     * Rows in file order, each split on tabs; rows whose first cell starts with '#' are left
     * out.
     */
    public static String[][] readRows(java.io.Reader reader) throws IOException {
        return TabReader.readAll(reader);
    }
}
