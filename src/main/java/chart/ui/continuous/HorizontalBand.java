/*
 * Shades the clip area above and below a data interval on the Y axis with a translucent color and
 * draws an opaque line at each edge, using only the transform's Y scale and translation.
 */
package chart.ui.continuous;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * describing a rectangle region bounded in vertical direction only
 */
public class HorizontalBand extends Layer {
    private double start;
    private double end;
    private Color color;
    private float alpha;

    public HorizontalBand(double start, double end, Color color, double alpha) {
        this.start = start;
        this.end = end;
        this.color = color;
        this.alpha = (float) alpha;
    }

    @Override
    public Rectangle2D getBounds() {
        // doesn't participate in computing bounds
        return null;
    }

    public void draw(Graphics2D g, AffineTransform transform, Rectangle clip, Rectangle region) {
        double scale = transform.getScaleY();
        double offset = transform.getTranslateY();
        int topBorder = clip.y;
        int bottomBorder = clip.y + clip.height - 1;
        // With Y scale 2, translation 0, start 10, end 30 and a clip from row 0 of height 100,
        // startY is 20 and endY 59, so rows 0 to 19 and 59 to 98 are filled; an edge beyond the
        // clip gives a negative height, which paints nothing.
        int startY = (int) Math.round(scale * start + offset);
        int endY = (int) Math.round(scale * end + offset) - 1;
        Composite c = g.getComposite();
        g.setColor(color);
        int regionX = clip.x;
        int regionWidth = clip.width;
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        g.fillRect(regionX, topBorder, regionWidth, startY - topBorder);
        g.fillRect(regionX, endY, regionWidth, bottomBorder - endY);
        // Restoring the saved composite first makes the edge lines draw without the band's alpha.
        g.setComposite(c);
        g.drawLine(regionX, startY, regionX + regionWidth, startY);
        g.drawLine(regionX, endY, regionX + regionWidth, endY);
        g.setComposite(c);
    }
}
