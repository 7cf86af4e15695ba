/*
 * Paints a funnel in a DiagramPanel's bottom inset, from the x span of a value range as plotted
 * down to the full inner width. Optional segments are filled as coloured bands inside it, and two
 * lines draw its sides. The component passed to paintBorder must be a DiagramPanel, and setRange
 * and setSegments supply what is drawn.
 */
package app.nexus.ui;

import chart.ui.continuous.RangeSeries;
import chart.ui.continuous.DiagramPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.border.Border;

public class RegionBorder implements Border {
    private Insets insets;
    private double[] segments;
    private Color[] colors;
    private Color lineColor;
    private double minValue;
    private double maxValue;


    public RegionBorder(Insets insets, Color lineColor) {
        this.lineColor = lineColor;
        this.insets = insets;
    }


    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g;

        // Turn on anti-aliasing to produce a smooth line.
        RenderingHints saved = g2.getRenderingHints();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // The top edge uses the panel's own x scale, so startX and endX sit at minValue and
        // maxValue as plotted. endX is pulled in one pixel to land on the last column inside.
        RangeSeries scale = ((DiagramPanel) c).getRange();
        double scaleFactor = scale.getScaleX();
        double offset = scale.getOffsetX();
        int startX = (int) Math.round(scaleFactor*minValue + offset);
        int endX = (int) Math.round(scaleFactor*maxValue + offset) - 1;
        int panelStart = x + insets.left;
        int panelEnd = x + width - insets.right;
        int panelBottom = y + height;
        int panelTop = panelBottom - insets.bottom;

        Shape clip = g2.getClip();
        // Clipping to the trapezoid keeps segment fills from spilling past the funnel's slanted
        // sides.
        g2.clip(new Polygon(new int[] { startX, panelStart, panelEnd, endX },
                            new int[] { panelTop, panelBottom, panelBottom, panelTop },
                            4));

        int[] xpoints = new int[4], ypoints = { panelTop, panelBottom, panelBottom, panelTop };
        // scale2 maps minValue..maxValue onto the inner width. Example: panelStart 10, panelEnd
        // 110, min 200 and max 300 give scale2 1 and offset2 -190, so a boundary at 250 lands at
        // 60 on the bottom edge.
        double scale2 =  (panelEnd - panelStart)/(maxValue - minValue);
        double offset2 = panelStart - scale2*minValue;

        if (segments != null) {
            for (int i = 0; i < segments.length - 1; ++i) {
                double curStart = scale2*segments[i] + offset2;
                double curEnd = scale2*segments[i+1] + offset2;
                // Segments whose bottom edge lies wholly outside the inner width are skipped, and
                // colours cycle through the array by segment index.
                if (!(curStart < panelEnd && curEnd > panelStart)) {
                    continue;
                }

                xpoints[0] = (int) Math.round(scaleFactor*segments[i] + offset);
                xpoints[1] = (int) Math.round(curStart);
                xpoints[2] = (int) Math.round(curEnd);
                xpoints[3] = (int) Math.round(scaleFactor*segments[i+1] + offset);
                g2.setColor(colors[i % colors.length]);
                g2.fillPolygon(xpoints, ypoints, 4);
            }
        }

        // The clip is restored before the side lines, so they are drawn unclipped. The saved
        // rendering hints are put back at the end.
        g2.setClip(clip);
        g2.setColor(lineColor);
        g2.drawLine(startX, panelTop, panelStart, panelBottom);
        g2.drawLine(endX, panelTop, panelEnd - 1, panelBottom);

        g2.setRenderingHints(saved);
    }


    public void setRange(double start, double end) {
        minValue = start;
        maxValue = end;
    }


    public void setSegments(double[] segments, Color[] colors) {
        this.segments = segments;
        this.colors = colors;
    }


    @Override
    public Insets getBorderInsets(Component c) {
        return insets;
    }

    @Override
    public boolean isBorderOpaque() {
        // Only the funnel is painted, so whatever lies behind the rest of the inset shows through.
        return false;
    }
}
