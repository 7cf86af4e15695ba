/*
 * Shades the clip area left and right of a data interval on the X axis with a translucent color
 * and draws an opaque line at each edge, using only the transform's X scale and translation.
 */
package chart.ui.continuous;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class VerticalBand extends Layer {
    private double start;
    private double end;
    private Color color;
    private float alpha;

    public VerticalBand(double start, double end, Color color, double alpha) {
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
        double scale = transform.getScaleX();
        double offset = transform.getTranslateX();
        int leftBorder = clip.x;
        int rightBorder = clip.x + clip.width - 1;
        // With X scale 2, translation 0, start 10, end 30 and a clip from x 0 of width 100, startX
        // is 20 and endX 59, so columns 0 to 19 and 59 to 98 are filled.
        int startX = (int) Math.round(scale * start + offset);
        int endX = (int) Math.round(scale * end + offset) - 1;
        Composite c = g.getComposite();
        g.setColor(color);
        int regionY = clip.y;
        int regionHeight = clip.height;
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        g.fillRect(leftBorder, regionY, startX - leftBorder, regionHeight);
        g.fillRect(endX, regionY, rightBorder - endX, regionHeight);
        // Restoring the saved composite first makes the edge lines draw without the band's alpha.
        g.setComposite(c);
        g.drawLine(startX, regionY, startX, regionY + regionHeight);
        g.drawLine(endX, regionY, endX, regionY + regionHeight);
        g.setComposite(c);
    }
}
