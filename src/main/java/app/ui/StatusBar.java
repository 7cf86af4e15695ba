/*
 * A status bar with one opaque, left-aligned label that starts as "Ready", placed in a 340-pixel
 * fixed-width slot. setStatus and getStatus write and read that label's text.
 */
package app.ui;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.JXStatusBar;

public class StatusBar extends JXStatusBar {

    private JLabel statusLabel;

    public StatusBar() {
        JXStatusBar.Constraint constraint = new JXStatusBar.Constraint();
        constraint.setFixedWidth(340);
        statusLabel = new JLabel("Ready");
        statusLabel.setOpaque(true);
        // One pixel of horizontal and two of vertical padding keep the text off the slot edges.
        statusLabel.setBorder(BorderFactory.createEmptyBorder(2, 1, 2, 1));
        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        add(statusLabel, constraint);
    }

    public void setStatus(String s) {
        statusLabel.setText(s);
    }

    public String getStatus() {
        return statusLabel.getText();
    }
}
