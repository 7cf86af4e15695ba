/*
 * A ValidationException subclass that only passes its message to the parent.
 */
package app.util;

/**
 * Raised for data that does not meet a requirement.
 */
public class InvalidDataException extends ValidationException {

    public InvalidDataException(String message) {
        super(message);
    }
}
