/*
 * A RegionException subclass that carries only its message.
 */
package app.util;

/**
 * Raised for a region string that cannot be parsed.
 */
public class RegionFormatException extends RegionException {

    public RegionFormatException(String message) {
        super(message);
    }
}
