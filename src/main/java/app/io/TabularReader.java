/*
 * Exposes two TextTableReader constructors, the comment-skipping one and the column-list one, and
 * passes their arguments through unchanged.
 */
package app.io;

import java.io.File;

/**
 * A TextTableReader under the name its callers use: reads a tab-delimited text table with a
 * header row as one map per row.
 */
public class TabularReader extends TextTableReader {

    public TabularReader(File file, boolean skipComments) {
        super(file, skipComments);
    }

    public TabularReader(File file, String[] columns) {
        super(file, columns);
    }
}
