/*
 * An InvalidDataException subtype that only carries a message about the descriptor.
 */
package app.util;

/**
 * Raised for a file descriptor that lacks required entries.
 */
public class DescriptorException extends InvalidDataException {

    public DescriptorException(String message) {
        super(message);
    }
}
