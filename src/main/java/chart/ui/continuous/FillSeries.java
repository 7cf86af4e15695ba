/*
 * A chart layer that paints the whole visible view rectangle in one fixed color, whatever the
 * transform and model bounds, giving a solid backdrop behind later drawing.
 */
package chart.ui.continuous;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/** Fills the visible area of the chart with one color. */
public class FillSeries extends Layer
{
    private Color color;


    public FillSeries(Color color)
    {
        this.color = color;
    }


    @Override
    public void draw(Graphics2D g, AffineTransform chartToView, Rectangle viewBounds,
                     Rectangle modelBounds)
    {
        g.setColor(color);
        g.fillRect(viewBounds.x, viewBounds.y, viewBounds.width, viewBounds.height);
    }
}
