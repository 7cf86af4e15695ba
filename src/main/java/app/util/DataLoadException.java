/*
 * A checked load failure; the constructor that takes a cause keeps the original exception
 * attached.
 */
package app.util;

/**
 * Checked exception for data that could not be loaded.
 */
public class DataLoadException extends Exception {

    public DataLoadException(String message) {
        super(message);
    }

    public DataLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
