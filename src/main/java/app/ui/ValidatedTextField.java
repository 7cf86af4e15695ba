/*
 * Abstract text field that checks its text whenever it loses focus or fires its action event
 * (Enter), and puts back the default text if the check fails. Subclasses supply validate, which
 * rejects text by throwing IllegalArgumentException, and getDefaultText.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

public abstract class ValidatedTextField extends JTextField {

    public ValidatedTextField() {

        addFocusListener(new FocusListener() {

            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {

                validateInput();
            }
        });


        addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                validateInput();
            }
        });
    }

    /**
     * Only IllegalArgumentException triggers the reset; any other runtime exception from validate
     * propagates into the event dispatch.
     */
    private void validateInput() {

        String text = getText();


        try {

            validate(text);

        } catch (IllegalArgumentException e) {

            resetText();
        }
    }

    public void resetText() {

        String defaultText = getDefaultText();

        setText(defaultText);
    }

    protected abstract String getDefaultText();

    protected abstract void validate(String text) throws IllegalArgumentException;
    
}
