/*
 * A checked exception; the two-argument constructor keeps the underlying failure as the cause.
 */
package app.util;

/**
 * Checked exception for data that could not be loaded.
 */
public class LoadException extends Exception {

    public LoadException(String message) {
        super(message);
    }

    public LoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
