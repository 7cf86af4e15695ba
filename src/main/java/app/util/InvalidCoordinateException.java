/*
 * The deepest region exception here; catching any of its ancestors also catches it.
 */
package app.util;

/**
 * Raised for a coordinate that lies on no known chromosome or outside it.
 */
public class InvalidCoordinateException extends InvalidRangeException {

    public InvalidCoordinateException(String message) {
        super(message);
    }
}
