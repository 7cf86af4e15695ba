package app.util;

/**
 * Raised for a region whose chromosome or bounds are invalid.
 */
public class InvalidRegionException extends RegionException {

    public InvalidRegionException(String message) {
        super(message);
    }
}
