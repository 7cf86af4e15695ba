/*
 * Checked, so methods that throw it must declare it; it carries only a message.
 */
package app.util;

/**
 * Checked exception for a data value that cannot be parsed or is missing.
 */
public class DataFormatException extends Exception {

    public DataFormatException(String message) {
        super(message);
    }
}
