/*
 * An AppException built from either a message or a wrapped cause.
 */
package app.util;

/**
 * Raised when a processing step fails.
 */
public class ProcessingException extends AppException {

    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(Exception cause) {
        super(cause);
    }
}
