package app.ui;

/**
 * Receives the progress of a task. As an {@link InputField}, setValue takes the completed fraction
 * and setText the message; isEditable reports whether cancel was requested and setEnabled(true)
 * requests it; setEditable turns the indeterminate display on or off.
 */
public interface ProgressHandler extends InputField {
    public void setIndeterminate(boolean indeterminate);

    public void setCancelable(boolean cancelable);

    /**
     * When on, each message's duration is logged once the next message replaces it.
     */
    public void setTimingEnabled(boolean enabled);
}
