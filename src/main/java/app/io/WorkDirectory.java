/*
 * A Directory subclass that only forwards its file to the superclass constructor.
 */
package app.io;

import java.io.File;

/**
 * A scratch directory for work in progress; a Directory under the name its callers use.
 */
public class WorkDirectory extends Directory {

    public WorkDirectory(File f) {
        super(f);
    }
}
