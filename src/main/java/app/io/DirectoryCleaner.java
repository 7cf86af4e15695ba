/*
 * Overrides delete so that the directory's contents are removed through deleteRecursively before
 * the directory itself.
 */
package app.io;

import java.io.File;

/**
 * Removes a directory together with everything in it.
 */
public class DirectoryCleaner extends Directory {

    public DirectoryCleaner(File f) {
        super(f);
    }

    /**
     * Deletes the contents first, then the directory. Returns false when anything could not be
     * deleted or the directory did not exist.
     */
    @Override
    public boolean delete() {
        if (!exists()) {
            return false;
        }
        // A null from deleteRecursively means everything went; the && keeps super.delete from
        // running when anything is left.
        return deleteRecursively() == null && super.delete();
    }
}
