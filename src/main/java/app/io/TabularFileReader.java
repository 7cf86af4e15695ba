/*
 * Only forwards a file and the skipComments flag to TextTableReader; it has no other constructor
 * or behaviour.
 */
package app.io;

import java.io.File;

/**
 * A TextTableReader under the name its callers use: reads a tab-delimited text table with a
 * header row as one map per row.
 */
public class TabularFileReader extends TextTableReader {

    public TabularFileReader(File file, boolean skipComments) {
        super(file, skipComments);
    }
}
