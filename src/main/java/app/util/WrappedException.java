package app.util;

/**
 * Wraps a checked exception so it can pass through code that does not declare it.
 */
public class WrappedException extends AppException {

    public WrappedException(Exception cause) {
        super(cause);
    }

    public WrappedException(Exception cause, String detail) {
        super(cause, detail);
    }
}
