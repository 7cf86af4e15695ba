package app.ui;

/**
 * A numeric text input. setValue sets the text from a number, while setText sets raw text and
 * skips validation. A progress display is one too: setValue takes the completed fraction, setText
 * the message, isEditable reports a cancel request and setEnabled(true) makes one; the default
 * methods give these their progress names.
 */
public interface InputField {
    
    /**
     * Set the text value to the number provided
     * @param value The value to set
     */
    public void setValue(double value);
    
    /**
     * Set the text without doing validation. This sort of thing is 
     * useful for setting an initial value to something that would
     * otherwise fail pre-validation
     * @param text The text to set directly
     */
    public void setText( String text );
    
    /**
     * See if the field is editable 
     * @return true if editable
     */
    public boolean isEditable();
    
    /**
     * Get value of text in the field
     * @return String representation of data in field
     */
    public String getText();
    
    /**
     * Set whether the field is editable 
     * @param enabled TRUE or FALSE
     */
    public void setEditable( boolean enabled );
    
    /**
     * Set the enabled state of the field.
     * @param enabled TRUE or FALSE
     */
    public void setEnabled( boolean enabled );

    public default void setMessage(String message) {
        setText(message);
    }

    public default void setStatus(String status) {
        setText(status);
    }

    public default void setProgress(double fraction) {
        setValue(fraction);
    }

    public default boolean isCancelled() {
        return isEditable();
    }

    public default void cancel(boolean cancel) {
        setEnabled(cancel);
    }
}
