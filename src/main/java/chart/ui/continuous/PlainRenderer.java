/*
 * Paints the intervals between consecutive edge values as full-height colored bands along X, each
 * optionally with a centered black label, then draws any markers set through setData on top. Only
 * the X scale and translation of the transform are used.
 */
package chart.ui.continuous;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Class representing rendering information, e.g. by rendering regions
 * indicated as colored bands
 */
public class PlainRenderer extends Layer {
    /**
     * Band i spans edges[i] to edges[i + 1]; colors repeat by index modulo their length, and
     * labels, when present, need one entry per band.
     */
    private double[] edges;
    private Color[] colors;
    private java.lang.String[] labels;
    private ArrayList<LineSegment> segments;

    public PlainRenderer(double[] edges, Color[] colors, java.lang.String[] labels) {
        this.edges = edges;
        this.colors = colors;
        this.labels = labels;
    }

    /**
     * Replaces earlier markers with one LineSegment per point at that x from y 0 to 10 in the
     * matching color; colors needs at least as many entries as points.
     */
    public void setData(ArrayList<Double> points, ArrayList<Color> colors) {
        int size = points.size();
        segments = new ArrayList<LineSegment>(size);
        for (int i = 0; i < size; i++) {
            segments.add(new LineSegment(points.get(i).doubleValue(), 0., points.get(i).doubleValue(), 10., colors.get(i),0));
        }
    }

    /**
     * @param transform mapping data coordinate system onto actual coordinates
     * @param region    the region given in g coordinates where to draw
     * @param bounds    the bounds as given by transform (in data coordinate system)
     */
    public void draw(Graphics2D g, AffineTransform transform, Rectangle region, Rectangle bounds) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int verticalPos = region.y;
        int height = region.height;
        RenderingHints oldHints = g.getRenderingHints();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        double scale = transform.getScaleX();
        double offset = transform.getTranslateX();
        FontMetrics fm = g.getFontMetrics();
        Rectangle clip = g.getClipBounds();
        int xStart = clip.x;
        int xEnd = xStart + clip.width;
        for (int i = 0; i < edges.length - 1; i++) {
            g.setColor(colors[i % colors.length]);
            double x1 = scale * edges[i] + offset;
            double x2 = scale * edges[i + 1] + offset;
            // Bands wholly left of device x 0 or starting at or past the clip's right edge are
            // skipped; the rest are clamped to the clip. With scale 2, offset 10, edges 0 and 50
            // and a clip 100 wide from x 0, the band covers x 10 to 100.
            if (x2 < 0 || x1 >= xEnd) continue;
            int startX = (int) Math.round(Math.max(xStart, x1));
            int endX = (int) Math.round(Math.min(x2, xEnd));
            // At least one pixel is filled so very narrow bands stay visible.
            g.fillRect(startX, verticalPos, Math.max(endX - startX, 1), height);
            if (labels != null) {
                Rectangle2D bounds0 = fm.getStringBounds(labels[i], g);
                // Centers the string's bounds between startX and endX, correcting for their x
                // offset; the baseline is lowered by half the ascent to center the text
                // vertically.
                int labelStartX = (int) Math.round((endX + startX - 2 * bounds0.getX() - bounds0.getWidth()) / 2.0);
                int labelStartY = verticalPos + height / 2 + fm.getAscent() / 2;
                g.setColor(Color.BLACK);
                g.drawString(labels[i], labelStartX, labelStartY);
            }
        }
        if (segments != null) {
            for (int i = 0; i < segments.size(); i++) {
                segments.get(i).draw (g, transform, region, bounds);
            }
        }
        g.setRenderingHints(oldHints);
    }
}
