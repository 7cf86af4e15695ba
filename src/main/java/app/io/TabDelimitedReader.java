/*
 * Adds no behaviour to TextTableReader; each constructor passes its arguments straight through.
 * One of them takes a Reader with a source label and a total length instead of a file.
 * RecordReader builds on this class.
 */
package app.io;

import java.io.File;
import java.io.Reader;

/**
 * A TextTableReader under the name its callers use: reads a tab-delimited text table with a
 * header row as one map per row.
 */
public class TabDelimitedReader extends TextTableReader {

    public TabDelimitedReader(File file) {
        super(file);
    }

    public TabDelimitedReader(File file, boolean skipComments) {
        super(file, skipComments);
    }

    public TabDelimitedReader(Reader reader, String sourceLabel, long totalLength) {
        super(reader, sourceLabel, totalLength);
    }

    public TabDelimitedReader(File file, String[] columns) {
        super(file, columns);
    }
}
