package chart.ui.continuous;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.util.Set;

/**
 * Common helpers for labelled axes.
 */
public abstract class AxisLabelBase extends Layer
{
    /** Characters used for calculation. */
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * Construct a font, given the target size in pixels.
     * @param size in pixels.
     * @return font.
     */
    protected Font fontForSize (double size)
    {
        // Uses 80% of the row height, capped at 12pt. A 10px row gives 8pt, a 20px row gives 12pt,
        // and below 8.75px the result is 6 or less, which means no font.
        int tgt = Math.min (12, (int) Math.floor (0.8 * size));

        if (tgt > 6)
            return new Font ("Lucida Bright Regular", Font.PLAIN, tgt);
        else
            return null;
    }

    /** Calculate a font's vertical center-line offset. */
    protected float centerOffset (Font f, Graphics2D g)
    {
        // Measures the full alphabet so the metrics cover both upper- and lower-case letters.
        LineMetrics lm = f.getLineMetrics (ALPHABET, g.getFontRenderContext ());
        // Adding this to a centre-line y puts the glyphs visually centred on that line.
        return (lm.getAscent () - lm.getDescent ()) / 2;
    }

    /**
     * Inverse transform of a device bounds.
     * @param bounds Clipping region.
     * @param tform Transformation from model to device space.
     * @return Device bounds projected into model space.
     */
    protected Rectangle2D inverseBounds (Rectangle bounds, AffineTransform tform)
    {
        // A path keeps the exact shape, so a sheared or rotated inverse still gives a correct
        // bounding box.
        GeneralPath oldBounds = new GeneralPath (bounds);
        try
        {
            // If the transform can't be inverted, the result is left in device space.
            oldBounds.transform (tform.createInverse ());
        }
        catch (NoninvertibleTransformException exc) { /* Continue */ }

        return oldBounds.getBounds2D ();
    }

    /** Number of rows to label. */
    protected abstract int rowCount ();

    /**
     * Label for the row at the specified index.
     */
    protected abstract String labelFor (int row);

    /**
     * Rows that should be highlighted with a band.
     * By default, returns <tt>null</tt>.
     */
    protected Set<Integer> highlightedRows ()
    {
        // null means no rows get a band.
        return null;
    }

}
