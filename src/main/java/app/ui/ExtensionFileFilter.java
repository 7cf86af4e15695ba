/*
 * Accepts directories and any file whose name ends with a dot plus the extension, ignoring case.
 * The description shows the extension after it, e.g. "Images (.png)". Null arguments become empty
 * strings.
 */
package app.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter {
    private String extension;
    private String description;

    public ExtensionFileFilter(String description, String extension) {
        this.description = description != null ? description : "";
        this.extension = extension != null ? extension : "";
    }

    public boolean accept(File f) {
        return f != null
                && (f.getName().toLowerCase().endsWith("." + extension.toLowerCase()) || f
                        .isDirectory());
    }

    public String getDescription() {
        return description + " (." + extension + ")";
    }
}
