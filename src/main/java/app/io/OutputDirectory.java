/*
 * A Directory subclass adding nothing; its constructor hands the file to Directory.
 */
package app.io;

import java.io.File;

/**
 * A directory that output files are written into; a Directory under the name its callers use.
 */
public class OutputDirectory extends Directory {

    public OutputDirectory(File f) {
        super(f);
    }
}
