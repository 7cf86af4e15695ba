/*
 * Binds a text field to a long model: text is parsed with Long.parseLong and stored in the model,
 * and the text is reset whenever the current model fires a change. Unlike the int field, it keeps
 * the default text alignment.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Text field with a model for containing long values.
 *
 */
public class LongField extends ValidatedTextField {
    private BoundedLongModel model;
    private ChangeListener modelListener = new ChangeListener() {
        /**
         * Resets the text when the model changes.
         */
        @Override
        public void stateChanged(ChangeEvent event) {
            if (event.getSource().equals(model))
                resetText();
        }
    };

    public LongField() {
        this(new BoundedLongModel());
    }

    public LongField(BoundedLongModel model) {
        setModel(model);
    }

    @Override
    protected String getDefaultText() {
        return Long.toString(model.getValue());
    }

    @Override
    protected void validate(String text) throws IllegalArgumentException {
        try {
            long value = Long.parseLong(text);
            model.setValue(value);
        }
        catch (NumberFormatException exc) {
            // Non-numeric text, or a number beyond the long range such as 9223372036854775808,
            // raises NumberFormatException, which is rethrown as IllegalArgumentException without
            // the original message.
            throw new IllegalArgumentException();
        }
    }

    public long getValue() {
        return model.getValue();
    }

    public BoundedLongModel getModel() {
        return model;
    }

    public void setModel(BoundedLongModel model) {
        // Null is refused up front so getValue and getDefaultText can use model without checks.
        if (model == null)
            throw new IllegalArgumentException("Model cannot be null");
        this.model = model;
        this.model.addListener(new WeakChangeListener(modelListener));
        resetText();
    }
}
