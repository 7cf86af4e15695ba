package app.util;

/**
 * Checked exception for a value that fails validation.
 */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
