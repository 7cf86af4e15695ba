/*
 * A DataException subclass that carries only its message.
 */
package app.util;

/**
 * Raised for a probe table that cannot be read.
 */
public class ProbeFormatException extends DataException {

    public ProbeFormatException(String message) {
        super(message);
    }
}
