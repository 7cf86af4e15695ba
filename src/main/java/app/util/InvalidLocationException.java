/*
 * Ancestor of InvalidRegionException and its subclasses; the no-argument constructor leaves the
 * message null.
 */
package app.util;

/**
 * Raised for a location string that cannot be parsed.
 */
public class InvalidLocationException extends RegionException {

    public InvalidLocationException() {
        super(null);
    }

    public InvalidLocationException(String message) {
        super(message);
    }
}
