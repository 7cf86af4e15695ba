/*
 * Sits between InvalidRegionException and InvalidCoordinateException, passing only the message
 * upward.
 */
package app.util;

/**
 * Raised for a range whose start and end do not form a valid region.
 */
public class InvalidRangeException extends InvalidRegionException {

    public InvalidRangeException(String message) {
        super(message);
    }
}
