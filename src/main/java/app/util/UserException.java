/*
 * An AppException built from a message, or from a cause plus a detail message.
 */
package app.util;

/**
 * Raised for a problem the user caused and can correct; the message is shown to the user.
 */
public class UserException extends AppException {

    public UserException(String message) {
        super(message);
    }

    public UserException(Exception cause, String detail) {
        super(cause, detail);
    }
}
