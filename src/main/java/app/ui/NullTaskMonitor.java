/*
 * ProgressHandler that keeps a single boolean and stores nothing else; value, text, indeterminate,
 * cancel and timing calls all have no effect.
 */
package app.ui;

/**
 * Ignores all progress updates except setEnabled, which isEditable reports back. getText always
 * returns "".
 */
public class NullTaskMonitor implements ProgressHandler {

    /**
     * Written only by setEnabled and read by isEditable; it starts false, so a new monitor reports
     * not editable.
     */
    private boolean editable;

    @Override
    public void setEnabled(boolean b) {
        editable = b;
    }

    @Override
    public void setValue(double progress) {
    }

    @Override
    public void setText(String description) {
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
    }

    /**
     * Leaves the field untouched, so isEditable keeps reporting the last setEnabled value.
     */
    @Override
    public void setEditable(boolean editable) {
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public String getText() {
        return "";
    }

    @Override
    public void setCancelable(boolean cancelable) {
    }

    @Override
    public void setTimingEnabled(boolean enabled) {
    }
}
