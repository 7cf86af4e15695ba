/*
 * Wraps a data set directory so that listing its subdirectories gives DataDirectory instances, not
 * plain Directory ones, and each child can be handled as a data set.
 */
package app.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The directory of one data set. Its subdirectories are listed as DataDirectory too, so each can be
 * opened as a data set of its own.
 */
public class DataDirectory extends Directory {

    public DataDirectory(File f) {
        super(f);
    }

    public DataDirectory(String path) {
        this(new File(path));
    }

    @Override
    public List<Directory> listSubdirectories() {
        List<Directory> dirs = new ArrayList<>();
        // Each entry of Directory's own listing is wrapped again on its file, in the order the
        // superclass returns them.
        for (Directory d : super.listSubdirectories()) {
            dirs.add(new DataDirectory(d.getFile()));
        }
        return dirs;
    }
}
