/*
 * Base of the unchecked data errors; the two-argument constructor keeps the underlying exception
 * as the cause in stack traces.
 */
package app.util;

/**
 * Raised for data that is invalid. Unchecked; the more specific data problems extend it.
 */
public class DataException extends RuntimeException {

    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
