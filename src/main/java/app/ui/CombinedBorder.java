package app.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * This class implements a border which consists of the combination of two other borders.
 * If the inside border is transparent, the outside border will show.
 */
public class CombinedBorder implements Border {

    private final Border firstBorder;
    private final Border secondBorder;

    /**
     * Creates a combined border consisting of the two supplied borders.  The supplied inner border
     * will be drawn above the outer border.  Transparency of the inside border will result in seeing
     * the outside border.
     *
     * @param innerBorder Border to draw on the inside
     * @param outerBorder Border to draw on the outside
     */
    public CombinedBorder(Border innerBorder, Border outerBorder) {
        this.firstBorder = innerBorder;
        this.secondBorder = outerBorder;
    }

    /**
     * Outer first, so the inner border is drawn on top and shows the outer one through any
     * transparent pixels.
     */
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        secondBorder.paintBorder(c, g, x, y, width, height);
        firstBorder.paintBorder(c, g, x, y, width, height);
    }

    /**
     * Both borders share one rectangle, so each side takes the larger inset, not the sum. E.g.
     * inner top 2 and outer top 5 give top 5.
     */
    public Insets getBorderInsets(Component c) {
        Insets rv = firstBorder.getBorderInsets(c);
        Insets m = secondBorder.getBorderInsets(c);
        rv = new Insets(Math.max(rv.top, m.top),
                Math.max(rv.left, m.left),
                Math.max(rv.bottom, m.bottom),
                Math.max(rv.right, m.right));
        return rv;
    }

    /**
     * Always false: neither border is guaranteed to fill every pixel.
     */
    public boolean isBorderOpaque() {
        return false;
    }
}
