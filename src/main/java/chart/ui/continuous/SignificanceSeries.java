/*
 * A chart layer for a RankSumTest. The step curve starts at (0, 1); for each bucket in order, it
 * runs to (value, previousCumulative) and then jumps to (value, cumulative). draw strokes this
 * path and marks each bucket with a positive true count with a short vertical tick. distanceTo
 * measures the same path segment by segment for hit testing, and getBounds spans from (0, 1) to
 * the last bucket.
 */
package chart.ui.continuous;

import app.math.RankSumTest;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Draws the step curve of the buckets of a test, with a tick at each bucket that has a
 * positive true count.
 */
public class SignificanceSeries extends Layer
{
    private static final double TICK_HALF_LENGTH = 3.0;

    private Color color;
    private RankSumTest curve;


    public SignificanceSeries(Color color, RankSumTest curve)
    {
        this.color = color;
        this.curve = curve;
    }


    @Override
    public Rectangle2D getBounds()
    {
        Point2D min = new Point2D.Double(0, 1);
        // Only the last bucket is read, so the bounds cover the whole curve when that bucket has
        // the largest value. setFrameFromDiagonal orders the corners itself, so a final cumulative
        // below 1 still gives a valid rectangle.
        Point2D max = new Point2D.Double(curve.lastBucket().value, curve.lastBucket().cumulative);
        Rectangle2D bounds = new Rectangle2D.Double();
        bounds.setFrameFromDiagonal(min, max);
        return bounds;
    }


    /** Returns the distance of (x, y) to the curve, with both axes divided by sx and sy. */
    public double distanceTo(double x, double y, double sx, double sy)
    {
        // With no buckets, the loop never runs and the result is sqrt(infinity), which is
        // infinity.
        double minDist = Double.POSITIVE_INFINITY;

        double lastX = 0, lastY = 1;
        for (RankSumTest.Bucket b : curve.buckets) {
            double chartX = b.value;
            double chartY1 = b.previousCumulative;
            double chartY2 = b.cumulative;

            // Each bucket contributes the segment from the previous point to (value,
            // previousCumulative) and the vertical jump to (value, cumulative), the same two
            // strokes draw adds.
            double dist = Math.min(segmentDistanceSq(lastX, lastY, chartX, chartY1, x, y, sx, sy),
                                   segmentDistanceSq(chartX, chartY1, chartX, chartY2, x, y, sx, sy));
            minDist = Math.min(minDist, dist);

            lastX = chartX;
            lastY = chartY2;
        }
        // Squared distances are compared throughout and only the minimum is square-rooted.
        return Math.sqrt(minDist);
    }


    /** Squared distance of point r to the segment from p to q, after scaling by sx and sy. */
    private static double segmentDistanceSq(double px, double py, double qx, double qy, double rx,
                                            double ry, double sx, double sy)
    {
        // Dividing the offsets by sx and sy measures distance in those units, so, for example,
        // passing chart units per pixel gives a distance in pixels.
        double startX = (px - rx) / sx; // apply scaling
        double deltaX = (qx - px) / sx;
        double startY = (py - ry) / sy;
        double deltaY = (qy - py) / sy;
        // u locates the closest point on the line through p and q, with 0 at p and 1 at q. For p =
        // (0, 0), q = (2, 0), r = (1, 1) and unit scales, u = -(2 * -1) / 4 = 0.5, and the squared
        // distance is 1. For a zero-length segment, u is 0/0 = NaN, which fails both tests below
        // and falls to the last branch, giving the distance to p.
        double u = -(deltaX * startX + deltaY * startY) / (deltaX * deltaX + deltaY * deltaY);

        // A u below 0 or above 1 means the nearest point is the endpoint p or q respectively.
        if (0 <= u && u <= 1.0)
            return squaredLength(deltaX * u + startX, deltaY * u + startY);
        else if (u < 0.0)
            return squaredLength(startX, startY);
        else
            return squaredLength(deltaX + startX, deltaY + startY);
    }


    private static double squaredLength(double x, double y)
    {
        return x * x + y * y;
    }


    private Point2D toScreen(AffineTransform chartToScreen, double px, double py)
    {
        // With a null destination, transform allocates a new point on each call.
        return chartToScreen.transform(new Point2D.Double(px, py), null);
    }


    @Override
    public void draw(Graphics2D g, AffineTransform chartToScreen, Rectangle view, Rectangle clip)
    {
        g.setColor(color);

        GeneralPath path = new GeneralPath();
        Point2D pt = toScreen(chartToScreen, 0, 1);

        // The path starts at (0, 1), like getBounds and distanceTo, so drawing, bounds and hit
        // testing describe the same curve.
        path.moveTo((float) pt.getX(), (float) pt.getY());
        for (RankSumTest.Bucket b : curve.buckets) {
            pt = toScreen(chartToScreen, b.value, b.previousCumulative);
            path.lineTo((float) pt.getX(), (float) pt.getY());
            pt = toScreen(chartToScreen, b.value, b.cumulative);
            path.lineTo((float) pt.getX(), (float) pt.getY());
        }
        g.draw(path);

        Line2D.Double line = new Line2D.Double();
        // Each tick sits at the start of its bucket's jump and reaches TICK_HALF_LENGTH screen
        // pixels above and below it, so its size does not change with zoom.
        for (RankSumTest.Bucket b : curve.buckets) {
            if (b.trueCount > 0) {
                pt = toScreen(chartToScreen, b.value, b.previousCumulative);
                line.setLine(pt.getX(), pt.getY() - TICK_HALF_LENGTH, pt.getX(), pt.getY()
                        + TICK_HALF_LENGTH);
                g.draw(line);
            }
        }

    }
}
