/*
 * Only forwards two constructors to TextTableReader and passes the skipComments flag on unchanged;
 * it adds no behaviour.
 */
package app.io;

import java.io.File;

/**
 * A TextTableReader under the name its callers use: reads a tab-delimited text table with a
 * header row as one map per row.
 */
public class DelimitedRowSource extends TextTableReader {

    public DelimitedRowSource(File file) {
        super(file);
    }

    public DelimitedRowSource(File file, boolean skipComments) {
        super(file, skipComments);
    }
}
