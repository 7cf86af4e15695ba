/*
 * A Directory subclass that only passes its file to the superclass.
 */
package app.io;

import java.io.File;

/**
 * A folder holding a stored object's files; a Directory under the name its callers use.
 */
public class Folder extends Directory {

    public Folder(File f) {
        super(f);
    }
}
