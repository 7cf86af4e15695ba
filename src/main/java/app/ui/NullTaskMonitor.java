package app.ui;

/**
 * Ignores all progress updates except setEnabled, which isEnabled reports back. getText always
 * returns "".
 */
public class NullTaskMonitor implements ProgressHandler {

    private boolean editable;

    @Override
    public void setEnabled(boolean b) {
        // The field holds the setEnabled value. setEditable does nothing.
        editable = b;
    }

    @Override
    public void setProgress(double progress) {
    }

    @Override
    public void setText(String description) {
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
    }

    @Override
    public void setEditable(boolean editable) {
    }

    @Override
    public boolean isEnabled() {
        return editable;
    }

    @Override
    public String getText() {
        return "";
    }

    @Override
    public void setCancelable(boolean cancelable) {
    }
}
