/*
 * A checked exception that holds only a message; callers must catch or declare it.
 */
package app.util;

/**
 * Checked exception for a file that cannot be parsed.
 */
public class FileParseException extends Exception {

    public FileParseException(String message) {
        super(message);
    }
}
