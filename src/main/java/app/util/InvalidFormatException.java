package app.util;

/**
 * Checked exception for a stored element whose format cannot be read.
 */
public class InvalidFormatException extends Exception {

    public InvalidFormatException() {
        super();
    }

    public InvalidFormatException(String message) {
        super(message);
    }
}
