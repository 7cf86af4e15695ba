package chart.ui.continuous;

import app.ui.continuous.event.ContinuousEventListener;
import app.ui.continuous.event.TransformedMouseEvent;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * rendering for a region of a <code>Graphics2D</code>
 * by means of a given <code>Rectangle2D</code> and a specified
 * <code>AffineTransform</code> which must come with an inverse transform
 */
public interface ChartElement {
    /**
     * Bounding rectangle of the drawable in absolute coordinates.
     * null if there are no bounds
     */
    Rectangle2D getBounds();

    /**
     * transform maps element coordinates onto g coordinates. The band layers read the third
     * argument as the clip area, while PlainRenderer takes its clip from g.
     */
    void draw(Graphics2D g, AffineTransform transform, Rectangle clip, Rectangle bounds);

    void addListener(ContinuousEventListener listener);

    void removeListener(ContinuousEventListener listener);

    /**
     * Returns text for the element under the mouse, or null. Layer returns null by default.
     */
    java.lang.String describe(TransformedMouseEvent e);
}
