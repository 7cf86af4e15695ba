/*
 * Options dialog sized to 80% of the owner's width and its full height, centred on the owner. It
 * holds one of two panels, chosen by product code, and reports changes only through the general
 * options panel.
 */
package nexus.ui.options;

import app.nexus.NexusProduct;
import app.nexus.ProjectManager;
import app.nexus.solo.SamplesTabPane;
import app.ui.DialogUtils;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Dialog containing the options panel.
 */
public class OptionsDialog extends JDialog {
    /**
     * Stays null when the product code is "NR" and the other panel is shown, so isOptionsEnabled
     * then returns false.
     */
    private OptionsPanel optionsPanel;

    public OptionsDialog(Frame owner) {
        this(owner, false);
    }

    public OptionsDialog(Frame owner, boolean dataLoaded) {
        super(owner);
        buildContent(dataLoaded);
        Dimension size = owner.getSize();
        // Example: an owner 1000 by 700 gives a dialog 800 by 700; the int cast truncates any
        // fraction.
        setSize((int) (size.width * 0.8), size.height);
        setLocation(DialogUtils.getCenteredLocation(owner));
    }

    public boolean isOptionsEnabled() {
        return optionsPanel != null && optionsPanel.isChanged();
    }

    private void buildContent(boolean dataLoaded) {
        setTitle("Options");

        // && binds tighter than ||. A project therefore counts as selected when data is loaded and
        // the samples pane has a data set, or whenever the project manager holds a project,
        // whatever dataLoaded is.
        boolean  projectSelected = dataLoaded && SamplesTabPane.getInstance().hasDataSet() || ProjectManager.getInstance().getProject() != null;
        if(NexusProduct.isProductCode("NR")) {
            RhsOptionsPanel panel = new RhsOptionsPanel(this, projectSelected);
            getContentPane().add(panel);
        }
        else {
            optionsPanel = new OptionsPanel(this, dataLoaded, projectSelected);
            getContentPane().add(optionsPanel);
        }
    }
}
