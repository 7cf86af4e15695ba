/*
 * Parent of RegionException, and so of every region and location exception here.
 */
package app.util;

/**
 * Raised for a value that is not valid where it is used.
 */
public class InvalidValueException extends InvalidDataException {

    public InvalidValueException(String message) {
        super(message);
    }
}
