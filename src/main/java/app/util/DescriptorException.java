package app.util;

/**
 * Checked exception for a file descriptor that lacks required entries.
 */
public class DescriptorException extends Exception {

    public DescriptorException(String message) {
        super(message);
    }
}
