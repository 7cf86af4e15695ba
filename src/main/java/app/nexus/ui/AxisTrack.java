/*
 * Draws a sample set's track as one composite chart of three bar layers, a black zero line and a
 * bounds element. The bar layers come from the imbalance, totalLoss and loh data in the shared
 * config. Changing the label rebuilds the chart from scratch, and bounds queries and drawing both
 * go to that chart, so every layer carries the current label.
 */
package app.nexus.ui;

import nexus.data.BuildSource;
import bd.nexus.ui.ProfileAggregate;
import bd.nexus.ui.vis.BarTrack;
import bd.nexus.ui.vis.TrackLayer;
import chart.ui.continuous.BoundsOnlyElement;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.LineSegment;
import chart.ui.continuous.CompositeChart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Graphics object that draws all three bar charts and zero line.
 */
public class AxisTrack extends TrackLayer {

    ProfileAggregate config;
    String label;
    CompositeChart drawing;

    public AxisTrack(ProfileAggregate config) {
        this(config, null);
    }

    public AxisTrack(ProfileAggregate config, String label) {
        super();
        this.config = config;
        this.label = label;
        rebuild();
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
        rebuild();
    }

    private void rebuild() {
        List<ChartElement> layers = new ArrayList<ChartElement>();

        // Dividing 1. keeps this a floating value, so 4 samples give a height of 0.25.
        double height = 1. / config.sampleCount;
        ZygosityPalette colors = ZygosityPalette.init();
        Color loss = colors.lossColor;
        Color gain = colors.gainColor;
        Color alt = colors.altColor;
        
        List<BarTrack> tracks = new ArrayList<BarTrack>();
        
        BuildSource source = config.source;
        // The imbalance layer gets the positive height and the totalLoss and loh layers get the
        // negated one; the loh layer pairs the loss color with alt instead of gain.
        tracks.add(new BarTrack(source, 
            config.imbalance,
            height, loss, gain));
        tracks.add(new BarTrack(source, 
            config.totalLoss, 
            -height, loss, gain));
        tracks.add(new BarTrack(source, 
            config.loh,
            -height, loss, alt));
        for (BarTrack t : tracks)
            t.setLabel(label);

        layers.addAll(tracks);
        layers.add(new LineSegment(0, 0, 1, 0, Color.BLACK));
        // A zero-width rectangle from y -1 to 1 keeps that whole vertical range inside the
        // composite bounds, whatever range the bar data covers.
        layers.add(new BoundsOnlyElement(new Rectangle2D.Double(0, -1, 0, 2)));

        drawing = new CompositeChart(layers);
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
