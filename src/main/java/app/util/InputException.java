/*
 * A checked exception that holds only a message; callers must catch or declare it.
 */
package app.util;

/**
 * Checked exception for user input that cannot be used; the message describes the problem.
 */
public class InputException extends Exception {

    public InputException(String message) {
        super(message);
    }
}
