/*
 * Draws the "Significant" track: for each chromosome key it marks regions whose p-value is at most
 * the p-value slider and whose group frequency difference is at least the difference slider. It
 * draws each of the selected pair's two results, when present, in that result's color. The
 * renderer listens to both sliders and the selector, and any change fires a redraw.
 */
package bd.nexus.ui.comparison;

import genome.valregs.Region;
import genome.model.RegionList;
import bd.nexus.ui.vis.Renderer;
import app.ui.BoundedDoubleModel;
import app.util.Pairs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SignificantRegionRenderer extends Renderer implements ChangeListener {

    private ComparisonSelector selector;
    private BoundedDoubleModel pValueSlider;
    private BoundedDoubleModel differenceSlider;

    public SignificantRegionRenderer(ComparisonSelector selector, BoundedDoubleModel pValueSlider, BoundedDoubleModel differenceSlider) {
        super(selector.getSelectedProfile().options);
        this.selector = selector;
        this.pValueSlider = pValueSlider;
        this.differenceSlider = differenceSlider;
        pValueSlider.addListener(this);
        differenceSlider.addListener(this);
        selector.addListener(this);
    }

    @Override
    protected void drawEntry(Graphics2D g, AffineTransform scale, Rectangle clip, Rectangle size, String key, double offset, double width) {
        ComparisonPair selection = selector.getSelectedComparison();
        // A result is drawn only when both its p-values and its rankings exist; the key selects
        // each one's chromosome data.
        if (selection.getValues1() != null && selection.getResult1() != null) {
            double[] rows = selection.getValues1().get(key);
            Pairs.SamePair rankings = selection.getResult1().getComparison(key);
            drawSignificantBars(g, scale, clip, offset, rows, rankings, selection.color1);
        }
        if (selection.getValues2() != null && selection.getResult2() != null) {
            double[] rows = selection.getValues2().get(key);
            Pairs.SamePair rankings = selection.getResult2().getComparison(key);
            drawSignificantBars(g, scale, clip, offset, rows, rankings, selection.color2);
        }
    }

    protected void drawSignificantBars(Graphics2D g, AffineTransform scale, Rectangle clip, double chromOffset, double[] pValues, Pairs.SamePair<RegionList<Integer>> ranks, Color color) {
        double scalex = scale.getScaleX();
        // Screen x of the chromosome's start, to which each region's scaled start and end are
        // added.
        double x = scale.getTranslateX() + scalex * chromOffset;
        RegionList o1 = ranks.first;
        RegionList o2 = ranks.second;
        double pMax = pValueSlider.getValue();
        // The difference slider is in percent: a value of 20 gives 0.2.
        double diffMin = differenceSlider.getValue() / 100.0;
        int total1 = selector.getSelectedProfile().size1;
        int total2 = selector.getSelectedProfile().size2;
        g.setColor(color);
        boolean hasGenes = selector.hasResults();
        // pValues[j], o1 and o2 are indexed together, so all three must list the same regions in
        // order. Example with slider 20: counts 8 of 20 and 3 of 30 give 0.4 − 0.1 = 0.3 ≥ 0.2, so
        // the region is drawn if its p-value passes.
        for (int j = 0; j < pValues.length; ++j) {
            if (pValues[j] <= pMax) {
                Region r1 = o1.get(j);
                Region r2 = o2.get(j);
                double freq1 = ((Integer) r1.getValue()).doubleValue() / (double) total1;
                double freq2 = ((Integer) r2.getValue()).doubleValue() / (double) total2;
                if (Math.abs(freq1 - freq2) >= diffMin) {
                    // When the selector has results, only regions whose location is among them are
                    // drawn; otherwise every passing region is drawn.
                    if (!hasGenes || (hasGenes && selector.getResults().contains(r1.getLocation()))) {
                        double x1 = x + scalex * r1.getStart();
                        double x2 = x + scalex * r1.getEnd();
                        // Both edges are rounded to whole pixels, and the width is at least one
                        // pixel, so very short regions stay visible as 4-pixel-high bars at y = 3.
                        x1 = Math.round(x1);
                        x2 = (int) Math.round(x2);
                        g.fill(new Rectangle2D.Double(x1, 3, Math.max(1, x2 - x1), 4));
                    }
                }
            }
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        fireChanged(true);
    }

}
