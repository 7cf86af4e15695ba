/*
 * Draws a text string repeatedly as a faint tiled pattern, tilted by 0.5 radians, inside a given
 * rectangle of a Graphics2D. The clip and transform are saved first and put back at the end, so
 * the caller's clip and transform come back unchanged.
 */
package app.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class Watermark {
    public static Watermark instance;
    private String text;

    public Watermark(String text) {
        this.text = text;
    }

    public void drawWatermark(Graphics2D g, Rectangle rectangle) {
        Shape clip = g.getClip();
        AffineTransform transform = g.getTransform();

        g.setClip(rectangle);
        AffineTransform transform2 = g.getTransform();
        transform2.rotate(-0.5);
        g.setTransform(transform2);

        Font font = new Font(g.getFont().getName(), g.getFont().getStyle(), 100);
        g.setFont(font);
        g.setColor(new Color(0.5f, 0.5f, 0.5f, 0.11f));
        Rectangle2D r = font.getStringBounds(text, g.getFontRenderContext());

        // Read after the rotation, these bounds are in the rotated space; the 100-pixel margin
        // lets strings cut by the edge still be drawn.
        Rectangle2D clipBounds = g.getClipBounds();
        int start_x = (int) (Math.round(clipBounds.getMinX())) - 100;
        int start_y = (int) (Math.round(clipBounds.getMinY())) - 100;
        int end_x = (int) (Math.round(clipBounds.getMaxX())) + 100;
        int end_y = (int) (Math.round(clipBounds.getMaxY() + 100));

        // Gaps are a quarter of the text size: text 400 wide and 120 high steps 500 across and 150
        // down.
        int step_x = (int) (Math.round(1.25 * r.getWidth()));
        int step_y = (int) (Math.round(1.25 * r.getHeight()));

        // A step_x of zero skips the loop instead of never advancing.
        for (int x = start_x; step_x > 0 && x < end_x; x += step_x) {
            for (int y = start_y; y < end_y; y += step_y) {
                g.drawString(text, x, y);
            }
        }

        g.setTransform(transform);
        g.setClip(clip);
    }
}
