/*
 * Base for labelled panels that report an active flag, true by default. Their onLoad and onReset
 * hooks do nothing unless a subclass overrides them.
 */
package app.bratetix.ui;

import javax.swing.JPanel;

public abstract class PlotPanel extends JPanel implements Toggleable {
    protected boolean active = true;

    public PlotPanel() {
    }

    public boolean isActive() {
        return this.active;
    }

    public abstract String getLabel();

    /* Default */
    public void onLoad() {
        // default does nothing
    }

    /* Default */
    public void onReset() {
        // default does nothing
    }
}
