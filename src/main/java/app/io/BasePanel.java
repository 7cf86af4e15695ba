/*
 * Loads and stores java.util.Properties files through buffered streams, and keeps no state between
 * calls. loadProperties and saveProperties do the I/O and throw IOException. readProperties and
 * writeProperties wrap them so that callers get an unchecked AppException instead.
 */
package app.io;

import app.util.AppException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reading and writing of property files.
 */
public class BasePanel {

    /**
     * All members are static; the private constructor stops anyone from creating an instance.
     */
    private BasePanel() {
    }

    /**
     * The properties stored in the file; a file that does not exist gives empty properties.
     */
    public static Properties loadProperties(File file) throws IOException {
        Properties properties = new Properties();
        // A missing file is not an error, so a first run with no file yet gives empty properties.
        // A directory in its place still fails, because FileInputStream throws
        // FileNotFoundException for it.
        if (file.exists()) {
            // try-with-resources closes the stream even when load throws part way through.
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                properties.load(in);
            }
        }
        return properties;
    }

    /**
     * Writes the properties to the file, replacing its contents.
     */
    public static void saveProperties(Properties properties, File file) throws IOException {
        // FileOutputStream truncates the file as it opens, so the old contents are gone before
        // store writes anything.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            // With a null comment, store writes only its own timestamp comment line before the
            // entries.
            properties.store(out, null);
        }
    }

    /**
     * As loadProperties, with I/O errors rethrown as AppException.
     */
    public static Properties readProperties(File file) {
        try {
            return loadProperties(file);
        } catch (IOException e) {
            throw new AppException(e);
        }
    }

    /**
     * As saveProperties, with I/O errors rethrown as AppException.
     */
    public static void writeProperties(Properties properties, File file) {
        try {
            saveProperties(properties, file);
        } catch (IOException e) {
            throw new AppException(e);
        }
    }
}
