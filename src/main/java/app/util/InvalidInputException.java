/*
 * Being checked, it must be caught or declared by every caller.
 */
package app.util;

/**
 * Checked exception for input that is out of range or malformed.
 */
public class InvalidInputException extends Exception {

    public InvalidInputException(String message) {
        super(message);
    }
}
