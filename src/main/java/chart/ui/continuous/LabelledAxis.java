/*
 * Draws one labelled row per model unit along y, in a model space one unit wide and rowCount()
 * units tall. Drawing projects the visible device rectangle back into model space, paints a band
 * behind each highlighted row in range, then labels the rows in range with a font sized from the
 * vertical scale. describe maps a mouse y to the label of the row under it.
 */
package chart.ui.continuous;

import app.ui.continuous.event.TransformedMouseEvent;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Set;

/**
 * Represents a continuum of rows, with a label applied to each. Row
 * heights and labels are readjusted for the current view.
 */
public abstract class LabelledAxis extends AxisLabelBase
{
    @Override
    public Rectangle2D getBounds ()
    {
        return new Rectangle2D.Double (0, 0, 1, rowCount ());
    }

    private static final Color BAND_COLOR = new Color (150, 150, 255);

    @Override
    public void draw (Graphics2D g,
            AffineTransform tform,
            Rectangle visibleRegion,
            Rectangle updateBounds)
    {
        // Visible region in model space
        Rectangle2D rect = inverseBounds (visibleRegion, tform);
        // The y scale is taken as the pixel height of one row; shear is ignored.
        double pixelsPerUnit = tform.getScaleY ();

        // Convert to integral bounds
        int unitMin = Math.max (0, (int) Math.floor (rect.getMinY ()));
        // E.g. a model range of 2.3 to 5.7 gives rows 2 up to (not including) 6, clamped to 0 and
        // rowCount().
        int unitMax = Math.min (rowCount (), (int) Math.ceil (rect.getMaxY ()));

        // Highlight the active rows, if any
        Set set = highlightedRows ();
        g.setColor (BAND_COLOR);
        if (set != null)
            for (int p : (Set<Integer>) set)
            {
                // Bands accept p equal to unitMax, one row past the last labelled row.
                if (!(unitMin <= p && p <= unitMax))
                    continue;

                // Calculate transformation corners
                Point2D pt1 = tform.transform (new Point2D.Float (0, p), null);
                Point2D pt2 = tform.transform (new Point2D.Float (0, p + 1), null);

                int y = (int) Math.round (pt1.getY ());
                // A row at least one pixel tall is always filled, even when zoomed far out.
                int h = (int) Math.max (1, Math.round (pt2.getY () - pt1.getY ()));

                g.fillRect (visibleRegion.x, y,
                        visibleRegion.width, h);
            }

        // Create font if necessary
        Font f = fontForSize (pixelsPerUnit);
        // fontForSize returns null for rows too short to read, so labels are skipped while bands
        // stay drawn.
        if (f == null)
            return;

        float adj = centerOffset (f, g);

        // Label rows
        g.setColor (Color.BLACK);
        g.setFont (f);

        for (int p = unitMin; p < unitMax; ++p)
        {
            // Create transformation basis
            Point2D pt = tform.transform (new Point2D.Float (0, p + 0.5f), null);
            String text = labelFor (p);
            float
                    x = 4 + (float) pt.getX (),
                    y = adj + (float) pt.getY ();
            g.drawString (text, x, y);
        }
    }

    @Override
    public String describe (TransformedMouseEvent e)
    {
        // Flooring maps e.g. y = -0.5 to -1, so points above row 0 are rejected.
        int unit = (int) Math.floor (e.getTransformedY ());
        if (0 <= unit && unit < rowCount ())
            return labelFor (unit);
        else
            return null;
    }
}
