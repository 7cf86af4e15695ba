/*
 * JDialog whose glass pane is a DemoWatermarkPane, made visible at construction and given
 * LicenseManager2's demo flag; the three constructors differ only in owner type.
 */
package app.ui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;

import app.framework.license.LicenseManager2;

public class WatermarkDialog extends JDialog {

    public WatermarkDialog(Window owner) {

        super(owner);

        initGlassPane();
    }

    public WatermarkDialog(Dialog owner) {

        super(owner);

        initGlassPane();
    }

    public WatermarkDialog(Frame owner) {

        super(owner);

        initGlassPane();
    }

    private void initGlassPane() {

        setGlassPane(new DemoWatermarkPane(LicenseManager2.isDemo()));
        // Swing glass panes start hidden, so the pane must be shown explicitly to draw over the
        // content.
        getGlassPane().setVisible(true);
    }
}
