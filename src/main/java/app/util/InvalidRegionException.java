/*
 * Subclass of InvalidLocationException and parent of InvalidRangeException; it carries only a
 * message.
 */
package app.util;

/**
 * Raised for a region whose chromosome or bounds are invalid.
 */
public class InvalidRegionException extends InvalidLocationException {

    public InvalidRegionException(String message) {
        super(message);
    }
}
