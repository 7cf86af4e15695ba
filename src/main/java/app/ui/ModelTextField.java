package app.ui;

import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * <p> A TextField whose value corresponds to a double model.
 */

public class ModelTextField extends ValidatedTextField {
    // Private state
    private BoundedDoubleModel model;
    private ChangeListener modelListener = new ChangeListener() {
        public void stateChanged(ChangeEvent event) {
            // Only events from the current model refresh the text. Events from any earlier model
            // are ignored.
            if (event.getSource().equals(model)) {
                resetText();
            }
        }
    };
    
    /**
     * <p> Convenience constructor.
     */
    public ModelTextField() {
        this( new BoundedDoubleModel());
    }
    
    /**
     * <p> Constructs a text field for the given model.
     * @param model model to associate with field
     */
    public ModelTextField( BoundedDoubleModel model ) {
        super();
        
        setHorizontalAlignment( SwingConstants.RIGHT );
        
        setModel( model );
    }
    
    /**
     * <p> Return associated model.
     * @return associated model
     */
    public BoundedDoubleModel getModel() { 
        return model; 
    }
    
    /**
     * <p> Sets model.
     * @param model new model
     */
    public void setModel( BoundedDoubleModel model ) {
        if ( model == null) {
            throw new IllegalArgumentException( "Model can not be null");
        }
        
        // Set new model
        this.model = model;
        this.model.addListener( new WeakChangeListener( modelListener ) );

        // The text is refreshed at once, so the field shows the new model's value without waiting
        // for a change event.
        resetText();
    }

    /**
     * <p> Parses the text and passes the value to the model's setValue().
     * @param text value string
     * @exception IllegalArgumentException if text does not represent
     * a valid floating point number or the model rejects the value.
     */
    @Override
    protected void validate(String text) throws IllegalArgumentException {
        // A NumberFormatException is rethrown as a plain IllegalArgumentException. Exceptions
        // thrown by model.setValue pass through unchanged.
        try {
            double value = Double.parseDouble(text);
            model.setValue(value);
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * Text representing the model's current value.
     * @return The model's value as a String
     */
    @Override
    protected String getDefaultText() {
        // Double.toString formatting applies, so 0.1 shows as "0.1" and 1e7 shows as "1.0E7".
        return Double.toString(model.getValue());
    }
}
