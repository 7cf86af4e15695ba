/*
 * Passes either a file, or a Reader with its label and length, through to TextTableReader; nothing
 * is added.
 */
package app.io;

import java.io.File;
import java.io.Reader;

/**
 * A TextTableReader under the name its callers use: reads a tab-delimited text table with a
 * header row as one map per row.
 */
public class TableFileReader extends TextTableReader {

    public TableFileReader(File file) {
        super(file);
    }

    /**
     * Lets a table be read from any Reader, not only from a file.
     */
    public TableFileReader(Reader reader, String sourceLabel, long totalLength) {
        super(reader, sourceLabel, totalLength);
    }
}
