/*
 * The no-argument constructor passes null as the message to MalformedLineException.
 */
package app.util;

/**
 * Checked exception for input whose layout or content does not match the expected format.
 */
public class FormatException extends MalformedLineException {

    public FormatException() {
        super(null);
    }

    public FormatException(String message) {
        super(message);
    }
}
