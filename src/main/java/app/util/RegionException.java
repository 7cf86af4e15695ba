/*
 * Parent of every region, location, range and coordinate exception here.
 */
package app.util;

/**
 * Raised for a genomic region that cannot be created.
 */
public class RegionException extends InvalidValueException {

    public RegionException(String message) {
        super(message);
    }
}
