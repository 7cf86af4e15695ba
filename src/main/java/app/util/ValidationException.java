/*
 * Parent of InvalidDataException and, through it, of the value and region exceptions.
 */
package app.util;

/**
 * Raised for a value that fails validation.
 */
public class ValidationException extends DataException {

    public ValidationException(String message) {
        super(message);
    }
}
