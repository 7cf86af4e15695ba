/*
 * A text field whose base form accepts any text and keeps the last accepted text as its default;
 * the factory returns a variant that accepts only empty text or m, male, f or female in any letter
 * case.
 */
package app.nexus.ui;

import app.ui.ValidatedTextField;

import javax.swing.JTextField;

public class GenderField extends ValidatedTextField {

    String value = "";

    @Override
    protected String getDefaultText() {
        return value;
    }

    @Override
    protected void validate(String text) throws IllegalArgumentException {
        value = text;
    }

    public static JTextField createGenderField() {
        return new GenderField() {
            @Override
            protected void validate(String text) throws IllegalArgumentException {
                if (text.isEmpty())
                    value = text;   // Empty is okay
                else {
                    String t2 = text.toLowerCase();
                    // The exception is thrown before value is assigned, so the last accepted text
                    // stays the default.
                    if (! ("m".equals(t2) || "male".equals(t2) || "f".equals(t2) || "female".equals(t2)))
                        throw new IllegalArgumentException();
                    else
                        value = text;
                }
            }
        };
    }
}
