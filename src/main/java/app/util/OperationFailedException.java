/*
 * An AppException with two constructors: a user-facing message, or a wrapped exception passed as
 * the cause.
 */
package app.util;

/**
 * Raised when a requested operation cannot be carried out; the message is shown to the user.
 */
public class OperationFailedException extends AppException {

    public OperationFailedException(String message) {
        super(message);
    }

    public OperationFailedException(Exception cause) {
        super(cause);
    }
}
