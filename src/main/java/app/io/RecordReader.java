/*
 * Extends TabDelimitedReader rather than TextTableReader directly and forwards two of its
 * constructors unchanged, adding no behaviour.
 */
package app.io;

import java.io.File;

/**
 * A TabDelimitedReader under the name its callers use: reads a tab-delimited text table with a
 * header row as one map per row.
 */
public class RecordReader extends TabDelimitedReader {

    public RecordReader(File file) {
        super(file);
    }

    public RecordReader(File file, boolean skipComments) {
        super(file, skipComments);
    }
}
