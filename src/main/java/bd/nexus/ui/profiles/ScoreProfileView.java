/*
 * Track that draws each sample's SampleProfile as a significance chart and labels a hovered point
 * with the G-score there. The constructor scans all profiles once to find a y range symmetric
 * about zero and pans the chart to it. createStyle builds each sample's chart from a bounds-only
 * element spanning that shared range, a black zero line and a SignificanceStyle track.
 */
package bd.nexus.ui.profiles;

import genome.valregs.GenomicRange;
import nexus.data.BuildSource;
import nexus.data.Sample;
import bd.nexus.significance.SampleProfile;
import bd.nexus.significance.StepFunction;
import app.nexus.ui.BaseTrack;
import app.nexus.ui.ColorScheme;
import bd.nexus.ui.vis.Track;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.LineSegment;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonModel;

/**
 * Track that shows the {@link bd.nexus.significance.SampleProfile} of each sample.
 */
public class ScoreProfileView extends BaseTrack {

    private Map<Sample, SampleProfile> significances;
    /**
     * These limits are symmetric: minBound is always -maxBound.
     */
    private double minBound, maxBound;

    public ScoreProfileView(Map<Sample, SampleProfile> significances, int row, ChartElement positionGlyph, List<ButtonModel> viewOptions, Map<String, Map<String, Color>> mutations) {
        super(BuildSource.getCurrentInstance(), row, positionGlyph, viewOptions, mutations);
        this.significances = significances;
        double maxV = maxMagnitude(this.significances.values());
        minBound = -maxV;
        maxBound = maxV;
        getChart().panY(minBound, maxBound);
    }

    /**
     * Both extremes start at 0, so the result is never negative and is 0 for an empty collection.
     * For example, profiles spanning -3.2 to 1.5 give max(1.5, 3.2) = 3.2, so the bounds become
     * -3.2 to 3.2.
     */
    private static double maxMagnitude(Collection<SampleProfile> profiles) {
        double minV = 0;
        double maxV = 0;
        for (SampleProfile significance : profiles) {
            minV =  Math.min(significance.minValue(), minV);
            maxV = Math.max(significance.maxValue(), maxV);
        }
        maxV = Math.max(maxV, -minV);
        return maxV;
    }

    @Override
    protected ChartElement createStyle(Sample sample) {
        SampleProfile profile = significances.get(sample);
        List<ChartElement> glyphs = new ArrayList<ChartElement>();
        glyphs.add(new chart.ui.continuous.BoundsOnlyElement(
                new Rectangle2D.Double(0, minBound, 1, maxBound - minBound)));
        glyphs.add(new LineSegment(0, 0, 1, 0, Color.BLACK));
        ColorScheme style = ColorScheme.defaults();
        Track signTrack = new SignificanceStyle(profile, style.positiveColor, style.negativeColor, 1.0);
        signTrack.setLabel(label);
        glyphs.add(signTrack);
        return new CompositeChart(glyphs);
    }

    @Override
    protected String labelFor(double screenX, double screenY) {
        GenomicRange range = dataSource.pointRange(label, screenX);
        // value, an inherited field, is used as the sample key; a chromosome with no step function
        // yields no label.
        StepFunction function = significances.get(value).getSegment(range.getChromosome());
        if (function == null) {
            return null;
        }
        for (int i = 0; i < function.getCount(); i++) {
            int start = function.getBreakpoint(i);
            int end = function.getNextBreakpoint(i);
            // Returns the first step whose half-open interval [start, end) holds the whole range.
            // With breakpoints 100 and 200, a range from 120 to 150 matches, but one ending at 200
            // does not.
            if (start <= range.getStart() && end > range.getEnd()) {
                return "G-Score: " + String.format("%.3f", function.getValue(i));
            }
        }
        // Null is also returned when the range straddles a breakpoint or falls outside every step.
        return null;
    }
}
