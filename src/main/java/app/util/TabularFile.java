/*
 * Static-only holder that forwards a path to TabReader.readFile and returns the whole table at
 * once.
 */
package app.util;

import java.io.IOException;

/**
 * Reads a whole tab-separated text table into rows of cells, as TabReader.readFile.
 */
public class TabularFile {

    private TabularFile() {
    }

    /**
     * Rows in file order, each split on tabs; rows whose first cell starts with '#' are left
     * out.
     */
    public static String[][] readRows(String path) throws IOException {
        return TabReader.readFile(path);
    }
}
