package chart.ui.continuous;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * An element that reports bounds but draws nothing.
 */
public class BoundsOnlyElement extends Layer {
    Rectangle2D bounds;

    /**
     * Null bounds: DiagramPanel then leaves the series' model bounds unset.
     */
    public BoundsOnlyElement() {
        this.bounds = null;
    }

    /**
     * Creates the element with <code>bounds</code>.
     *
     * @param bounds defines the bounds.
     */
    public BoundsOnlyElement(final Rectangle2D bounds) {
        this.bounds = bounds;
    }

    @Override
    public Rectangle2D getBounds() {
        // Returns the stored reference, which may be null.
        return bounds;
    }

    /**
     * Draws nothing.
     *
     * @param g the graphics to draw with.
     * @param p the coordinate mapping.
     */
    @Override
    public void draw(final Graphics2D g, final AffineTransform p, final Rectangle area, final Rectangle viewport) {
    }

}
