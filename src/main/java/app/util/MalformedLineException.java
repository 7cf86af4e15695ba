/*
 * Checked, so every caller of a line parser must catch or declare it.
 */
package app.util;

/**
 * Checked exception for a line of a text file that cannot be parsed.
 */
public class MalformedLineException extends Exception {

    public MalformedLineException(String message) {
        super(message);
    }
}
