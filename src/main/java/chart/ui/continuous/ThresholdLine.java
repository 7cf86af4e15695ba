/*
 * A chart layer that draws a one-pixel line at the current value of a BoundedDoubleModel, either
 * horizontal at that y or vertical at that x. The constructor registers a listener on the model
 * that fires this layer's change event, so the chart can redraw whenever the value moves. The
 * public constructors choose between a line stretched across the visible area and one between
 * fixed model coordinates. draw rebuilds the path from the model's value on each call.
 */
package chart.ui.continuous;

import app.ui.BoundedDoubleModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A horizontal or vertical line drawn at the current value of a model. */
public class ThresholdLine extends Layer
{

    private final BoundedDoubleModel axis;
    private final double from, to;
    private final Color color;
    private final Stroke stroke;
    private final boolean clipToView;
    private final boolean horizontal;
    /**
     * horizontalLine multiplies the model value by this factor; for example, 100 with a value of
     * 0.25 puts the line at y = 25.
     */
    private final double valueScale;

    /**
     * Passed to fireChanged by the model listener registered in the constructor.
     */
    public static final boolean ENABLED = true;

    public static final boolean DISABLED = false;


    /** Creates a line across the whole visible area of the chart */
    public ThresholdLine(BoundedDoubleModel axis, Color color, boolean horizontal)
    {
        // The infinite endpoints are never drawn, because with clipToView true the ends along the
        // line are replaced by the visible bounds' edges.
        this(axis, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, color, horizontal, true, 1d);
    }


    /** Creates a line across the whole visible area of the chart */
    public ThresholdLine(BoundedDoubleModel axis, Color color, boolean horizontal, double valueScale)
    {
        this(
            axis,
            Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY,
            color,
            horizontal,
            true,
            valueScale);
    }


    /** Creates a line between two endpoints */
    public ThresholdLine(BoundedDoubleModel axis, double from, double to, Color color,
                         boolean horizontal)
    {
        // Fixed endpoints are used unchanged, so the line may run past or stop short of the
        // visible area.
        this(axis, from, to, color, horizontal, false, 1d);
    }


    private ThresholdLine(BoundedDoubleModel axis, double from, double to, Color color,
                          boolean horizontal, boolean clipToView, double valueScale)
    {
        this.clipToView = clipToView;
        this.horizontal = horizontal;
        this.axis = axis;
        this.from = from;
        this.to = to;
        this.color = color;
        this.valueScale = valueScale;
        this.stroke = new BasicStroke(1);

        // The anonymous listener holds a reference to this layer, so the layer stays reachable for
        // as long as the model keeps the listener.
        axis.addListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                fireChanged(ENABLED);
            }
        });
    }


    @Override
    public void draw(Graphics2D g, AffineTransform modelToView, Rectangle visibleBounds,
                     Rectangle viewableBounds)
    {
        GeneralPath path;

        if(horizontal) path = horizontalLine( modelToView, visibleBounds );
        else path = verticalLine( modelToView, visibleBounds );

        g.setColor( color );
        // The previous stroke is restored so later drawing on the same Graphics2D is unaffected;
        // the color is left as set here.
        Stroke oldStroke = g.getStroke();
        g.setStroke( stroke );
        g.draw( path );
        g.setStroke( oldStroke );
    }


    private GeneralPath horizontalLine(AffineTransform modelToView, Rectangle visibleBounds)
    {
        double value = valueScale * axis.getValue();
        Point2D min = new Point2D.Double(from, value);
        Point2D max = new Point2D.Double(to, value);
        Point2D center = modelToView.transform(min, null);
        Point2D end = modelToView.transform(max, null);

        // Both clipped ends take the y of the transformed start, so the line lies on one row and
        // spans exactly the visible width.
        if (clipToView) {
            center = new Point2D.Double(visibleBounds.getMinX(), center.getY());
            end = new Point2D.Double(visibleBounds.getMaxX(), center.getY());
        }
        GeneralPath line = new GeneralPath();
        // Rounding keeps the path on whole-pixel coordinates, so the line does not shift by
        // fractions of a pixel as the value changes.
        line.moveTo(Math.round((float) center.getX()), Math.round((float) center.getY()));
        line.lineTo(Math.round((float) end.getX()), Math.round((float) end.getY()));
        return line;
    }


    private GeneralPath verticalLine(AffineTransform modelToView, Rectangle visibleBounds)
    {
        double value = axis.getValue();
        Point2D min = new Point2D.Double(value, from);
        Point2D max = new Point2D.Double(value, to);
        Point2D center = modelToView.transform(min, null);
        Point2D end = modelToView.transform(max, null);

        // When clipping, each end keeps its own transformed x and takes the top or bottom of the
        // visible bounds, so the line spans the visible height.
        if (clipToView) {
            center = new Point2D.Double(center.getX(), visibleBounds.getMinY());
            end = new Point2D.Double(end.getX(), visibleBounds.getMaxY());
        }
        GeneralPath line = new GeneralPath();
        line.moveTo(Math.round((float) center.getX()), Math.round((float) center.getY()));
        line.lineTo(Math.round((float) end.getX()), Math.round((float) end.getY()));
        return line;
    }
}
