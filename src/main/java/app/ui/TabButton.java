/*
 * A tab header button that paints its normal look and then, while marked selected, a strip of the
 * highlight colour across its bottom.
 */
package app.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * A flat button standing for one tab of a {@link TabPanel}. While it is the selected tab, a bar in
 * the highlight colour is drawn along its bottom edge.
 */
public class TabButton extends JButton {

    private static final long serialVersionUID = 1L;
    private static final int BAR_HEIGHT = 3;

    private Color highlightColor = Color.RED;
    private boolean tabSelected;

    public TabButton(String title) {
        super(title);
        // The bottom inset is widened by BAR_HEIGHT so the label sits above the strip instead of
        // under it: 7 pixels below against 4 above.
        setBorder(BorderFactory.createEmptyBorder(4, 10, 4 + BAR_HEIGHT, 10));
        setContentAreaFilled(true);
    }

    public void setHighlightColor(Color highlightColor) {
        this.highlightColor = highlightColor;
        // A null colour turns the strip off, because paintComponent checks for it.
        repaint();
    }

    public void setTabSelected(boolean tabSelected) {
        this.tabSelected = tabSelected;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (tabSelected && highlightColor != null) {
            g.setColor(highlightColor);
            g.fillRect(0, getHeight() - BAR_HEIGHT, getWidth(), BAR_HEIGHT);
        }
    }
}
