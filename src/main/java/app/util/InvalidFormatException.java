/*
 * A ColumnFormatException subclass; the no-argument constructor gives an exception whose message
 * is null.
 */
package app.util;

/**
 * Raised for a stored element whose format cannot be read.
 */
public class InvalidFormatException extends ColumnFormatException {

    public InvalidFormatException() {
        super(null);
    }

    public InvalidFormatException(String message) {
        super(message);
    }
}
