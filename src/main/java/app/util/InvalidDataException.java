package app.util;

/**
 * Raised for data that does not meet a requirement.
 */
public class InvalidDataException extends DataException {

    public InvalidDataException(String message) {
        super(message);
    }
}
