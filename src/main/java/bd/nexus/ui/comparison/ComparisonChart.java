/*
 * Draws a two-series comparison chart whose keys map onto two tracks taken from a
 * ComparisonSelector, and builds hover text showing what share of a profile's samples overlap the
 * point under the mouse. Both tracks are made once, in the constructor, from the first and second
 * groups of the profile selected at that moment. createStyle, getLabel and getTooltip each choose
 * between the two sides by testing the key against the selected source's left label. getTooltip
 * also chooses between result1 and result2 by the sign of chartMax.
 */
package bd.nexus.ui.comparison;

import genome.valregs.GenomicRange;
import genome.model.SegmentStats;
import genome.model.RegionList;
import nexus.data.BuildSource;
import app.nexus.ui.ColorBandRenderer;
import bd.nexus.ui.vis.Track;
import chart.ui.continuous.LineSegment;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.CompositeChart;
import app.util.Tuples;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonModel;

/**
 * Shows a comparison between two profiles.
 */
public class ComparisonChart extends ColorBandRenderer<String> {
    ComparisonSelector selector;
    Track primaryView, secondaryView;
    
    public ComparisonChart(BuildSource buildSource, ComparisonSelector t,
            int cpr, ChartElement scaleBar,
            List<ButtonModel> chromSelect, Map<String, Map<String, Color>> specialColors) {
        super(buildSource, cpr, scaleBar, chromSelect,
                specialColors, false);
        this.getChart().panY(-1, 1);
        selector = t;
        // Each track still follows later selection changes, because createView's tracks reselect
        // their layer by key on every call.
        primaryView = selector.createView(selector.getSelectedProfile().firstGroup);
        secondaryView = selector.createView(selector.getSelectedProfile().secondGroup);
    }

    @Override
    protected ChartElement createStyle(String key) {
        Track track;
        // Any key other than the left label, including an unknown one, falls to the secondary view
        // and size2.
        if(key.equals(selector.getSelectedProfile().getSource().getLeftLabel())) {
            track = primaryView;
        }
        else {
            track = secondaryView;
        }
        // label is an inherited field, set on the shared track before it is wrapped, so the same
        // Track object is relabelled on every call.
        track.setLabel(label);
        return new CompositeChart(track,
            new LineSegment(0, 0, 1, 0, Color.BLACK));
    }

    @Override
    protected String getLabel(String string) {
        if(string.equals(selector.getSelectedProfile().getSource().getLeftLabel()))
            return "("+selector.getSelectedProfile().size1+") "+string;
        return "("+selector.getSelectedProfile().size2+") "+string;
    }

    @Override
    protected Map<String, String> keysFor(String string) {
        return null;
    }

    @Override
    public String getTooltip(int mouseX, double p, double chartMax) {
        // Left of the inherited threshold, the hover text is just the current value, with no
        // overlap lookup.
        if(mouseX < threshold) {
            return value.toString();
        }
        ComparisonPair d = selector.getSelectedComparison();
        // A positive chartMax reads result1 and any other value reads result2; if the chosen
        // result is null, the tooltip is empty instead of throwing.
        if((chartMax > 0 && d.getResult1() == null) || (chartMax <= 0 && d.getResult2() == null)) {
            return "";
        }
        Map toUse = chartMax > 0 ? d.getResult1().comparisons :
            d.getResult2().comparisons;
        GenomicRange curItem = dataSource.pointRange(label, p);
        // The comparisons map is raw, so its entry for the chromosome under p is cast to a pair of
        // region lists.
        Tuples.SamePair sizePair = (Tuples.SamePair) toUse.get(curItem.getChromosomeName());
        int tSize;
        //get proportion of current profile to this profile
        RegionList calculate;
        if(value.equals(selector.getSelectedProfile().
                getSource().getLeftLabel())) {
            calculate = (RegionList) sizePair.first;
            tSize = selector.getSelectedProfile().size1;
        }
        else {
            calculate = (RegionList) sizePair.second;
            tSize = selector.getSelectedProfile().size2;
        }
        // The query range starts at the point and spans 1/scaleX units; with scaleX = 0.01 it
        // covers 100 units.
        double percent100 = SegmentStats.maxValueOverlapping(calculate,
            new GenomicRange(curItem.getChromosome(), curItem.getStart(), curItem.getStart()+1.0/
                this.getChart().getScaleX()));
        // A maximum overlap of 6 with tSize = 24 gives 100*6/24, formatted as "25" plus "%".
        String fString = decimalFormat.format(100*percent100/tSize)+"%";
        return "<html>"+fString+"<br>"+formatValue(p)+"</html>";
    }
}
