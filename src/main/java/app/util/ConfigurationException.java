/*
 * A ValidationException subtype that only carries a message about the failed setting.
 */
package app.util;

/**
 * Raised for settings that cannot be applied.
 */
public class ConfigurationException extends ValidationException {

    public ConfigurationException(String message) {
        super(message);
    }
}
