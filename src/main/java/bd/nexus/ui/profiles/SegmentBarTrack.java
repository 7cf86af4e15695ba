/*
 * Abstract Renderer that draws one chromosome entry at a time, with subclasses supplying only the
 * regions for a chromosome index. For each region it fills one rectangle between the zero baseline
 * and the region value times scale. Non-negative values are drawn in the gain colour and negative
 * ones in the loss colour.
 */
package bd.nexus.ui.profiles;

import genome.valregs.GenomicRange;
import nexus.data.BuildSource;
import app.nexus.ui.RegionSource;
import app.nexus.ui.ValueInterval;
import bd.nexus.ui.vis.Renderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * Draws the regions of each chromosome as bars whose height is the region value times the scale,
 * in the gain colour for non-negative values and the loss colour otherwise.
 */
public abstract class SegmentBarTrack extends Renderer {

    Color gainColor;
    Color lossColor;
    double scale;

    public SegmentBarTrack(Color gainColor, Color lossColor, double scale) {
        super(BuildSource.getCurrentInstance());
        this.gainColor = gainColor;
        this.lossColor = lossColor;
        this.scale = scale;
    }

    protected abstract RegionSource getRegions(int chromosomeIndex);

    @Override
    protected void drawEntry(Graphics2D g2d, AffineTransform projection, Rectangle clipBounds, Rectangle targetBounds, String label, double xOffset, double yOffset) {
        // The entry label is turned into a chromosome index through the inherited source, and
        // nothing is drawn when that chromosome has no regions.
        RegionSource regions = getRegions(source.indexOf(label));
        if (regions.getCount() > 0) {
            double xScale = projection.getScaleX();
            double yScale = projection.getScaleY();
            // x is the screen position of the chromosome's start; each region's start and end are
            // scaled and added to it.
            double x = projection.getTranslateX() + xScale * xOffset;
            double y0 = projection.getTranslateY();
            int y0i = (int)Math.round(y0);
            for (int i = 0; i < regions.getCount(); i++) {
                ValueInterval region = regions.getItem(i);
                double y = scale * region.value;
                if (y >= 0) {
                    g2d.setColor(gainColor);
                } else {
                    g2d.setColor(lossColor);
                }
                int xi = (int)Math.round(xScale * region.start + x);
                int xi2 = (int)Math.round(xScale * region.end + x);
                // The width is at least one pixel, so a region narrower than a pixel still draws.
                int w = Math.max(1, xi2-xi);
                int yi = (int)Math.round(yScale * y + y0);
                int yi0, yi1;
                // fillRect takes a top edge and a non-negative height, so the top is whichever of
                // the baseline and the value pixel is higher on screen. For example, a baseline of
                // 100 with yi = 60 gives top 60 and height 40, while yi = 130 gives top 100 and
                // height 30.
                if (yi > y0i) {
                    yi0 = y0i;
                    yi1 = yi - y0i;
                } else {
                    yi0 = yi;
                    yi1 = y0i - yi;
                }
                g2d.fillRect(xi, yi0, w, yi1);
            }
        }
    }
}
