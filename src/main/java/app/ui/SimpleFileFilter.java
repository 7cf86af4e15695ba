/*
 * Limits a file chooser to one extension with a suffix test on the file name that ignores case.
 */
package app.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for one extension, given without its dot. Directories are always shown so
 * that the user can move through them; the extension is matched ignoring case.
 */
public class SimpleFileFilter extends FileFilter {
    private final String description;
    private final String extension;

    public SimpleFileFilter(String description, String extension) {
        this.description = description;
        this.extension = extension;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        // The dot is added here, so "txt" accepts "Notes.TXT" but not a file named "txt" or
        // "atxt".
        return f.getName().toLowerCase().endsWith("." + extension.toLowerCase());
    }

    @Override
    public String getDescription() {
        return description;
    }
}
