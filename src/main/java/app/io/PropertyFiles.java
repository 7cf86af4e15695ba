/*
 * A load-only entry point that delegates to BasePanel.loadProperties, so a missing file here also
 * gives empty properties.
 */
package app.io;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Reading of property files.
 */
public class PropertyFiles {

    private PropertyFiles() {
    }

    /**
     * The properties stored in the file; a file that does not exist gives empty properties.
     */
    public static Properties load(File file) throws IOException {
        return BasePanel.loadProperties(file);
    }
}
