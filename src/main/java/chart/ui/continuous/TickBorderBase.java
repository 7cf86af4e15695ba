package chart.ui.continuous;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * Tasks shared by all tick-drawing mechanisms.
 */
public abstract class TickBorderBase extends AbstractBorder
{
    Insets insets;

    public TickBorderBase (Insets insets)
    {
        this.insets = insets;
    }

    /**
     * Draw a single tick mark.
     * @param g graphics bucket
     * @param y device coordinate of the tick
     * @param size size in pixels
     * @param budget horizontal position where the tick starts
     */
    protected void drawTickLine (Graphics2D g, double y, int size, int budget)
    {
        int y2 = (int) Math.round (y);
        // The tick runs leftward from budget for size pixels.
        g.drawLine (budget, y2, budget - size, y2);
    }

    /**
     * Calculate a text box. Text is aligned right and vertically centered.
     * @param text label
     * @param g graphics bucket
     * @param y device coordinate for box center
     * @param pad space between text and the right border
     * @param budget horizontal space available for text
     * @return text bounds
     */
    protected Rectangle2D labelBounds (String text, Graphics2D g,
            double y, int pad, int budget)
    {
        FontMetrics fm = g.getFontMetrics ();
        Rectangle2D pos = fm.getStringBounds (text, g);
        // Right-aligns the text so it ends pad pixels before budget. For budget 60, pad 10 and
        // width 30, x = 20.
        double x2 = budget - pad - pos.getWidth ();
        int ascent = fm.getAscent ();
        // Integer division: an ascent of 11 moves the baseline down 5, which roughly centres the
        // text on y.
        y += ascent / 2;
        return new Rectangle2D.Double (x2, y,
                pos.getWidth (),
                pos.getHeight () - ascent / 2 + 1);
    }

    /**
     * Print a tick label.
     * @param g graphics bucket
     * @param text String to draw
     * @param y device coordinate for base of text
     * @param pad space between text and the right border
     * @param budget horizontal space available for text
     */
    protected void drawLabel (Graphics2D g, String text, double y, int pad, int budget)
    {
        Rectangle2D pos = labelBounds (text, g, y, pad, budget);

        // These hints stay set on g after return. VerticalTickBorder saves and restores them around its
        // painting.
        g.setRenderingHint (RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        g.drawString (text,
                (float) pos.getX (),
                (float) pos.getY ());
    }

    public Insets getInsets ()
    {
        // Returns the same Insets object passed to the constructor.
        return insets;
    }
}
