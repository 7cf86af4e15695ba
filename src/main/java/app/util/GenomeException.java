/*
 * An InvalidCoordinateException subtype that only passes its message on to the superclass.
 */
package app.util;

/**
 * Raised when a chromosome or position cannot be resolved against the current genome.
 */
public class GenomeException extends InvalidCoordinateException {

    public GenomeException(String message) {
        super(message);
    }
}
