/*
 * Plots one group's gain and loss frequencies as two bar tracks around a black zero line. The
 * constructor divides counts by the group size, so gains get positive heights and losses negative
 * ones. It bundles both tracks, the line and an invisible bounds element into one composite chart,
 * and bounds and drawing are delegated to that chart.
 */
package app.nexus.ui;

import bd.nexus.ui.ProfileAggregate;
import bd.nexus.ui.vis.BarTrack;
import bd.nexus.ui.vis.TrackLayer;
import chart.ui.continuous.BoundsOnlyElement;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.LineSegment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Draws the gain and loss frequencies of one group of samples: the share of the group with a gain
 * rises above the zero line, the share with a loss falls below it.
 */
public class GroupFrequencyRenderer extends TrackLayer {

    private final BarTrack<Integer> gains;
    private final BarTrack<Integer> losses;
    private final CompositeChart drawing;

    public GroupFrequencyRenderer(ProfileAggregate group, String label) {
        ColorScheme colors = ColorScheme.defaults();
        // Counts become shares of the group: with 12 samples, 3 gains draw a bar 0.25 high.
        double scale = 1.0 / group.sampleCount;
        gains = new BarTrack<Integer>(group.source, group.gains, scale, colors.gainColor, colors.gainColor);
        // The negated scale turns loss counts into bars below zero, in the loss color.
        losses = new BarTrack<Integer>(group.source, group.losses, -scale, colors.lossColor, colors.lossColor);
        setLabel(label);
        // The bounds-only element reserves y from -1 to 1. The chart therefore keeps room for a
        // full 100% gain and a full 100% loss even when the bars are short.
        drawing = new CompositeChart(gains, losses, new LineSegment(0, 0, 1, 0, Color.BLACK),
                new BoundsOnlyElement(new Rectangle2D.Double(0, -1, 0, 2)));
    }

    @Override
    public void setLabel(String label) {
        // Both bar tracks carry the same label.
        gains.setLabel(label);
        losses.setLabel(label);
    }

    @Override
    public Rectangle2D getBounds() {
        return drawing.getBounds();
    }

    @Override
    public void draw(Graphics2D g, AffineTransform trans, Rectangle rgn, Rectangle vis) {
        drawing.draw(g, trans, rgn, vis);
    }
}
