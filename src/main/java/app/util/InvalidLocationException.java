package app.util;

/**
 * Checked exception for a location string that cannot be parsed.
 */
public class InvalidLocationException extends Exception {

    public InvalidLocationException() {
        super();
    }

    public InvalidLocationException(String message) {
        super(message);
    }
}
