package chart.ui.continuous;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * The most basic interesting AxisBorder allows ticks and labels.
 */
public abstract class AxisBorder extends AbstractBorder {

    /**
     * insets() returns this same object, so changes to it affect the border.
     */
    Insets insets;

    /**
     * Sets the margin for each edge.
     *
     * @param insets defines how large an inset any given edge requires.
     */
    public AxisBorder(final Insets insets) {
        this.insets = insets;
    }

    /**
     * Draws a tick.
     *
     * @param g      per usual
     * @param _x     the value at which to draw.
     * @param height the length of the ticklet.
     * @param offset the y at which the tick starts.
     */
    protected void drawTick(final Graphics2D g, final double _x, final int height, final int offset) {
        // Rounded to the nearest pixel, with halves rounded up: 10.5 becomes 11. The line spans
        // offset to offset + height.
        final int x = (int)Math.round(_x);
        g.drawLine(x, offset, x, offset + height);
    }

    /**
     * Measures a label centered horizontally at <code>_x</code>.
     *
     * @param label      the label to measure
     * @param g          per usual
     * @param _x         the value at which to center.
     * @param labelSize  not used here.
     * @param labelSpace not used here.
     */
    protected Rectangle2D measureLabel(final String label, final Graphics2D g, final double _x, final int labelSize,
                                       final int labelSpace) {
        final FontMetrics fm = g.getFontMetrics();
        final Rectangle2D dim = fm.getStringBounds(label, g);
        // Centers the label: width 40 at _x = 100 starts at x = 80. The y value is relative to the
        // baseline, as getStringBounds reports it.
        final double x = _x - 0.5 * dim.getWidth();

        return new Rectangle2D.Double(x, dim.getY(), dim.getWidth(), dim.getHeight());
    }

    /**
     * Draws a label.
     *
     * @param g          per usual
     * @param label      the label to draw
     * @param _x         the value at which to center.
     * @param labelSize  added to <code>labelSpace</code> to give the baseline.
     * @param labelSpace added to <code>labelSize</code> to give the baseline.
     */
    protected void drawLabel(final Graphics2D g, final String label, final double _x, final int labelSize,
                             final int labelSpace) {
        // Only the x of the measurement is used. The baseline is labelSize + labelSpace, e.g. 12 +
        // 4 = 16.
        final Rectangle2D dim = measureLabel(label, g, _x, labelSize, labelSpace);

        // set the label quality.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Draw the label centered horizontally at the given value
        g.drawString(label, (float)dim.getX(), (float)labelSize + labelSpace);
    }

    /**
     * Returns the insets given at construction.
     */
    public Insets insets() {
        return insets;
    }
}
