/*
 * Reports a failed authentication as a UserInputException that carries only a message.
 */
package bd.net;

import app.util.UserInputException;

public class AuthenticationException extends UserInputException {
    public AuthenticationException(String message) {
        super(message);
    }
}
