package app.bratetix.ui;

/**
 * Apply, cancel and reset actions that a panel calls on its implementer.
 */
public interface PanelCallbacks {
    /** Apply the values from the panel. */
    void onApply();

    /** Discard any pending changes. */
    void onCancel();

    /** Load default values. */
    void onReset();
}
