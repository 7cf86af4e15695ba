/*
 * Draws a subclass-supplied series of colored points in device pixels, as filled circles or as
 * single pixels depending on how crowded the visible area is. draw combines the graphics transform
 * with the given one, switches the graphics to identity, maps the clip into device space and
 * records the clip corners in data coordinates for contains. The subclass builds the series from
 * the combined transform, computeRadius picks a radius, and one of two loops paints it. With clipX
 * or clipY set, points beyond that side are pulled just inside and marked with a cross.
 */
package chart.ui.continuous;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Quick rendering of sets of points that may be members
 * of different colors
 */
public abstract class MarkerPlot extends Layer {
    public static final double DEFAULT_SIZE = 2.0;

    private static final Stroke POINT_STROKE = new BasicStroke(0.5f);
    private final double markerSize;
    /**
     * When set, points beyond the visible area on that axis are moved just inside its edge and
     * drawn as crosses.
     */
    private final boolean clipX, clipY;

    /**
     * Data-space corners of the last drawn clip, mapped back from its device top-left and
     * bottom-right; null until draw succeeds.
     */
    protected Point2D minPoint;
    protected Point2D maxPoint;

    private MarkerPlot() {
        this(false, false, DEFAULT_SIZE);
    }

    public MarkerPlot(boolean clipX, boolean clipY, double markerSize) {
        this.clipX = clipX;
        this.clipY = clipY;
        this.markerSize = markerSize;
    }

    /**
     * Must follow a successful draw, since it reads minPoint and maxPoint. The Y test takes
     * maxPoint as the low end, matching a transform that flips Y so the device top maps to the
     * larger data Y.
     */
    public boolean contains(double x, double y) {
        return x >= minPoint.getX() && x <= maxPoint.getX() && y >= maxPoint.getY() && y <= minPoint.getY();
    }

    public void draw(Graphics2D g, AffineTransform transform, Rectangle clip, Rectangle bounds) {
        AffineTransform af = g.getTransform();
        double scaleX = af.getScaleX();
        // The scale computed next is the root mean square of both factors; scales of 2 and 2 give
        // 2, capping the circle radius at 4 pixels.
        double scaleY = af.getScaleY();
        // get true scale for this layer in screen space
        double scale = Math.sqrt((scaleX * scaleX + scaleY * scaleY) / 2.0);
        AffineTransform combined = new AffineTransform(af);
        combined.concatenate(transform);
        // Drawing from here on uses raw device pixels; the original transform is put back at the
        // end.
        g.setTransform(new AffineTransform());
        Rectangle2D mapped = new Rectangle2D.Double();
        Point2D af1 = af.transform(new Point2D.Double(clip.getMinX(), clip.getMinY()), null);
        Point2D af2 = af.transform(new Point2D.Double(clip.getMaxX(), clip.getMaxY()), null);
        mapped.setFrameFromDiagonal(af1, af2);
        try {
            // If the combined transform cannot be inverted the trace is printed and the previous
            // corner points are kept.
            minPoint = combined.inverseTransform(af1, minPoint);
            maxPoint = combined.inverseTransform(af2, maxPoint);
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
        }

        PointSeries series = createSeries(combined);
        double effectiveRadius = computeRadius(series, mapped, scale);
        // A radius above half a pixel gives visible circles; otherwise each point becomes a single
        // pixel.
        if (effectiveRadius > 0.5) {
            drawCircles(g, series, mapped, effectiveRadius);
        }
        else {
            drawPoints(g, series, mapped);
        }
        g.setTransform(af);
    }


    /**
     * Counts points inside the device clip and sizes circles so all of them together would cover
     * 5% of its area, capped at twice the scale. For a 200 by 100 clip with 100 points, sqrt(1000
     * / (π·100)) ≈ 1.78; with no points the division yields infinity and the cap wins.
     */
    private double computeRadius(PointSeries series, Rectangle2D mapped, double scale) {
        int valid = 0;
        double minX = mapped.getMinX(), minY = mapped.getMinY(), maxX = mapped.getMaxX(), maxY = mapped.getMaxY();
        int size = series.size();
        for (int i = 0; i < size; i++) {
            double x = series.getX(i), y = series.getY(i);
            if (minX <= x && x < maxX && minY <= y && y < maxY) valid++;
        }
        double circleRadius = Math.sqrt(mapped.getWidth() * mapped.getHeight() * 0.05 / (Math.PI * valid));
        return Math.min(2.0 * scale, circleRadius);
    }

    private void drawCircles(Graphics2D g, PointSeries series, Rectangle2D mapped, double radius) {
        Color currColor = null;
        Stroke oldStroke = g.getStroke();
        g.setStroke(POINT_STROKE);
        RenderingHints hints = g.getRenderingHints();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Ellipse2D.Double ellipse = new Ellipse2D.Double();
        int numValues = series.size();
        int processedPoints = 0;
        int renderedPoints = 0;
        int requiredSize = (int) Math.round(radius * 2.0);
        for (int i = 0; i < numValues; i++) {
            processedPoints++;
            Color color = series.getColor(i);
            // Color is changed only when it differs by equals from the previous point's.
            if (!color.equals(currColor)) {
                currColor = color;
                g.setColor(currColor);
            }
            // Coordinates are snapped to the center of their pixel, so 12.7 becomes 12.5.
            double x = Math.floor(series.getX(i)) + 0.5;
            double y = Math.floor(series.getY(i)) + 0.5;
            boolean outside = false;
            // With the area from x 10 to 300, x 5 is clamped to 11 and x 400 to 299.
            if (clipX && (x < mapped.getMinX() || x >= mapped.getMaxX())) {
                outside = true;
                if (x < mapped.getMinX()) {
                    x = (int) mapped.getMinX() + 1;
                }
                else {
                    x = (int) mapped.getMaxX() - 1;
                }
            }
            if (clipY && (y < mapped.getMinY() || y >= mapped.getMaxY())) {
                outside = true;
                if (y < mapped.getMinY()) {
                    y = (int) mapped.getMinY() + 1;
                }
                else {
                    y = (int) mapped.getMaxY() - 1;
                }
            }
            if (outside) {
                int startX = (int) Math.round(x - radius);
                int endX = (int) Math.round(x + radius);
                int startY = (int) Math.round(y - radius);
                int endY = (int) Math.round(y + radius);
                g.drawLine(startX, startY, endX, endY);
                g.drawLine(startX, endY, endX, startY);
            }
            else {
                // Unclamped points are painted only within one radius of the area and when hitClip
                // reports that a diameter-sized square at the point touches the clip.
                if (mapped.getMinX() - radius <= x && x < mapped.getMaxX() + radius && mapped.getMinY() - radius <= y && y < mapped.getMaxY() + radius) {
                    if (g.hitClip((int) Math.round(x), (int) Math.round(y), requiredSize, requiredSize)) {
                        ellipse.setFrameFromCenter(x, y, x + radius, y + radius);
                        g.fill(ellipse);
                        renderedPoints++;
                    }
                }
            }
        }
        g.setRenderingHints(hints);
        g.setStroke(oldStroke);
    }

    private void drawPoints(Graphics2D g, PointSeries series, Rectangle2D mapped) {
        Color currColor = null;
        Stroke oldStroke = g.getStroke();
        g.setStroke(POINT_STROKE);
        RenderingHints hints = g.getRenderingHints();
        // Antialiasing is off so each point lands on exactly one pixel.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        int numValues = series.size();
        for (int i = 0; i < numValues; i++) {
            // Compared by reference here, so equal but distinct Color objects still cause another
            // setColor.
            if (series.getColor(i) != currColor) {
                currColor = series.getColor(i);
                g.setColor(currColor);
            }
            double x = series.getX(i), y = series.getY(i);
            boolean outside = false;
            if (clipX && (x < mapped.getMinX() || x >= mapped.getMaxX())) {
                outside = true;
                if (x < mapped.getMinX()) {
                    x = (int) mapped.getMinX() + 1;
                }
                else {
                    x = (int) mapped.getMaxX() - 1;
                }
            }
            if (clipY && (y < mapped.getMinY() || y >= mapped.getMaxY())) {
                outside = true;
                if (y < mapped.getMinY()) {
                    y = (int) mapped.getMinY() + 1;
                }
                else {
                    y = (int) mapped.getMaxY() - 1;
                }
            }
            if (outside) {
                int startX = (int) Math.round(x - markerSize);
                int endX = (int) Math.round(x + markerSize);
                int startY = (int) Math.round(y - markerSize);
                int endY = (int) Math.round(y + markerSize);
                g.drawLine(startX, startY, endX, endY);
                g.drawLine(startX, endY, endX, startY);
            }
            else {
                // A zero-sized drawRect paints the single pixel at the floored position.
                g.drawRect((int) Math.floor(x), (int) Math.floor(y), 0, 0);
            }
        }
        g.setRenderingHints(hints);
        g.setStroke(oldStroke);
    }

    /**
     * Called once per draw with the data-to-device transform; the returned coordinates are
     * compared against the device-space clip, so they must already be in pixels.
     */
    protected abstract PointSeries createSeries(AffineTransform transform);

    public interface PointSeries {
        int size();

        double getY(int i);

        double getX(int i);

        Color getColor(int i);
    }
}
