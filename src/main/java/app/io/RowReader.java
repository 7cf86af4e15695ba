/*
 * Passes its File constructor to TextTableReader and defines nothing else.
 */
package app.io;

import java.io.File;

/**
 * A TextTableReader under the name its callers use: reads a tab-delimited text table with a
 * header row as one map per row.
 */
public class RowReader extends TextTableReader {

    public RowReader(File file) {
        super(file);
    }
}
