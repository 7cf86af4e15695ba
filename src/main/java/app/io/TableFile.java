/*
 * Hands its file to TextTableReader and defines nothing further.
 */
package app.io;

import java.io.File;

/**
 * A tab-delimited text table file read as one map per row; a TextTableReader under the name its
 * callers use.
 */
public class TableFile extends TextTableReader {

    public TableFile(File file) {
        super(file);
    }
}
