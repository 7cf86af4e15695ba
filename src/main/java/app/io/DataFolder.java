/*
 * Adds nothing to Directory; its one constructor passes the file through.
 */
package app.io;

import java.io.File;

/**
 * The folder holding one data item's files; a Directory under the name its callers use.
 */
public class DataFolder extends Directory {

    public DataFolder(File f) {
        super(f);
    }
}
