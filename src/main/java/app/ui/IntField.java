/*
 * Keeps a text field's content in step with an int model: typed text is parsed and written into
 * the model, and change events from the model make the field reset its text from the model's
 * value. Both constructors go through setModel, which refuses null, so model is set once
 * construction finishes.
 */
package app.ui;

import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IntField extends ValidatedTextField {
    private BoundedIntModel model;
    private ChangeListener modelListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent event) {
            // Comparing the source with the current model ignores events from a model this field
            // used earlier, since setModel does not detach the listener from it.
            if (event.getSource().equals(model)) resetText();
        }
    };

    public IntField() {
        this(new BoundedIntModel());
    }

    public IntField(BoundedIntModel model) {
        setModel(model);
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    public BoundedIntModel getModel() {
        return this.model;
    }

    public void setModel(BoundedIntModel model) {
        if (model == null)
            throw new IllegalArgumentException("Model can not be null");
        this.model = model;
        this.model.addListener(new WeakChangeListener(modelListener));
        resetText();
    }

    @Override
    protected void validate(String input) throws IllegalArgumentException {
        try {
            int value = Integer.parseInt(input);
            model.setValue(value);
        }
        catch (NumberFormatException exc) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    protected String getDefaultText() {
        return Integer.toString(model.getValue());
    }

    public int getValue() {
        return model.getValue();
    }
}
