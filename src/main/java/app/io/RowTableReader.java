/*
 * Forwards the file and the column names to TextTableReader's two-argument constructor, adding no
 * behaviour.
 */
package app.io;

import java.io.File;

/**
 * A TextTableReader under the name its callers use: reads a tab-delimited text table with a
 * header row as one map per row.
 */
public class RowTableReader extends TextTableReader {

    public RowTableReader(File file, String[] columns) {
        super(file, columns);
    }
}
