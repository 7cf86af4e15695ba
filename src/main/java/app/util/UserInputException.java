/*
 * A checked exception that carries only a message.
 */
package app.util;

public class UserInputException extends Exception {
    public UserInputException(String reason) {
        super(reason);
    }
}
