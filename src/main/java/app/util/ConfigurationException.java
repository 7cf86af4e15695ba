package app.util;

/**
 * Checked exception for settings that cannot be applied.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }
}
