/*
 * Builds Swing grid windows that chart how classifier curves score the regions lying in one
 * genomic range, which is read from a file named "explain". loadExplanation must run first,
 * because it sets the shared static range that both show methods filter by and use in window
 * titles. Each kept region feeds an ExplainSeries, which looks up per-class weights from its
 * ThresholdCurves and offers several plots. showJoint also merges two series into a JointSeries
 * covering every pair of classes. Every chart gets padding of a tenth of its size on each side.
 */
package app.nexus.process;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import bd.cgh.segment.ThresholdCurves;
import bd.cgh.segment.ValuePair;
import chart.ui.continuous.BoundsOnlyElement;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.DiagramFrames;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.ScatterPlot;
import app.util.Pair;
import app.util.TextUtil;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.File;

import javax.swing.JFrame;

public class ExplanationViewer
{
    /**
     * Null means no range is loaded, and then both show methods open nothing.
     */
    private static GenomicRange explainedRange;

    public static void loadExplanation()
    {
        // The path is relative, so it resolves against the process working directory.
        File explain = new File("explain");
        // Reset first so that a range from an earlier call is not kept when the file has since
        // gone.
        explainedRange = null;
        if (explain.exists()) {
            explainedRange = GenomicRange.parse(TextUtil.readFile(explain));
        }
    }

    /**
     * Splits each region's ValuePair into two parallel arrays in region order, e.g. values
     * (0.2,0.7),(0.4,0.9) give [0.2,0.4] and [0.7,0.9].
     */
    private static Pair<double[],double[]> toPairs(RegionList<ValuePair> regions)
    {
        double[] d1 = new double[regions.size()];
        double[] d2 = new double[regions.size()];
        for (int i=0; i<d1.length; i++) {
            ValuePair p = regions.get(i).getValue();
            d1[i] = p.first;
            d2[i] = p.second;
        }
        return Pair.of(d1,d2);
    }

    // Spreads the values over the even slots and appends two 0.6 markers
    private static double[] appendMarkers(double[] ds)
    {
    	// For input [a,b] the result is [a,0,b,0,0.6,0.6]; the odd slots keep Java's default zero.
    	double[] ds2 = new double[2*(ds.length+1)];
    	for (int i=0; i<ds.length; i++) {
    		ds2[2*i] = ds[i];
    	}
    	ds2[2*ds.length] = 0.6;
    	ds2[2*ds.length+1] = 0.6;
    	return ds2;
    }
    
    /**
     * Folds values above 0.5 onto their distance from 1, so 0.7 becomes 0.3, while 0.5 and below
     * pass through; inputs in [0,1] end up in [0,0.5].
     */
    private static double[] complementAboveHalf(double[] ds)
	{
		double[] ds2 = new double[ds.length];
		for (int i=0; i<ds2.length; i++) {
			if (ds[i] > 0.5) {
				ds2[i] = 1.0-ds[i];
			} else {
				ds2[i] = ds[i];
			}
		}
		return ds2;
	}

	/**
	 * The first series uses each pair's first value with ds and thc, the second uses the folded
	 * second value with the marker-extended ds2 and thc2; JointSeries indexes ds and ds2 by class,
	 * so each needs at least as many entries as its curves have colours.
	 */
	public static void showJoint(double[] ds, ThresholdCurves thc, double[] ds2, ThresholdCurves thc2, RegionList<ValuePair> regions)
    {
        RegionList<ValuePair> filtered = filterRegions(regions);
        if (filtered.size() > 0) {
            double[] midpoints = SegmentStats.toMidpoints(filtered);
            Pair<double[],double[]> bivariates = toPairs(filtered);
            ds2 = appendMarkers(ds2);
            ExplainSeries ex = new ExplainSeries(midpoints, bivariates.first, ds, thc);
            ExplainSeries ex2 = new ExplainSeries(midpoints, complementAboveHalf(bivariates.second), ds2, thc2);
            JointSeries jointex = new JointSeries(ex,ex2);

            // Rows alternate between the class-level and region-level plots of each series; only
            // the top-left cell of the first column holds a chart, the joint one.
            ChartElement[][] charts = new ChartElement[][] {
                    { jointex.toPlot(), ex.hiddenPlot(), ex.expPlot(), ex.classPlot() },
                    { null, ex.inputPlot(), ex.expWeightPlot(), ex.weightPlot() },
                    { null, ex2.hiddenPlot(), ex2.expPlot(), ex2.classPlot() },
                    { null, ex2.inputPlot(), ex2.expWeightPlot(), ex2.weightPlot() }
            };

            JFrame frame = DiagramFrames.createGridFrame(charts);
            // explainedRange is non-null here, since filterRegions returns an empty list whenever
            // it is null.
            frame.setTitle(explainedRange.toString()+" explanation");
            frame.setVisible(true);
        }
    }

    /**
     * Single-value form of showJoint, laid out as two rows of three charts for one series.
     */
    public static void showSingle(double[] ds, ThresholdCurves thc, RegionList<Double> regions)
    {
        RegionList<Double> filtered = filterRegions(regions);
        if (filtered.size() > 0) {
            double[] midpoints = SegmentStats.toMidpoints(filtered);
            double[] vals = SegmentStats.toValues(filtered);
            ExplainSeries ex = new ExplainSeries(midpoints, vals, ds, thc);
            ChartElement[][] charts = new ChartElement[][] {
                    { ex.hiddenPlot(), ex.expPlot(), ex.classPlot() },
                    { ex.inputPlot(), ex.expWeightPlot(), ex.weightPlot() }
            };

            JFrame frame = DiagramFrames.createGridFrame(charts);
            frame.setTitle(explainedRange.toString()+" explanation");
            frame.setVisible(true);
        }
    }

    private static <T> RegionList<T> filterRegions(RegionList<T> regions)
    {
        // Only the first region's chromosome is compared, so the list is assumed to hold a single
        // chromosome.
        if (explainedRange == null || regions.isEmpty() || regions.get(0).getLocation().getChromosome() != explainedRange.getChromosome()) {
            return SegmentStats.newEmpty();
        }
        return filterMatching(regions, explainedRange);
    }

    /**
     * Keeps, in input order, the regions whose location midpoint lies inside the range.
     */
    private static <T> RegionList<T> filterMatching(RegionList<T> regions, GenomicRange range)
    {
        RegionCollection matching = SegmentStats.newList();
        for (Region r : regions) {
            if (range.containsMidpoint(r.getLocation())) {
                matching.add(r);
            }
        }
        return matching.build();
    }
    
    /**
     * E.g. bounds x=0, y=0, w=10, h=4 give pads 1 and 0.4, so the new bounds are (-1,-0.4,12,4.8);
     * a chart with null bounds is returned unpadded.
     */
    private static ChartElement padBounds(ChartElement toPad)
	{
    	Rectangle2D bounds = toPad.getBounds();
    	if (bounds == null) {
    		return toPad;
    	} else {
    		double xPad = 0.1*bounds.getWidth();
    		double yPad = 0.1*bounds.getHeight();
    		Rectangle2D.Double newBounds = new Rectangle2D.Double(bounds.getX()-xPad, bounds.getY()-yPad,
    				bounds.getWidth()+2*xPad, bounds.getHeight()+2*yPad);
    		// The bounds-only element widens the composite's extent without drawing anything.
    		BoundsOnlyElement padding = new BoundsOnlyElement(newBounds);
    		return new CompositeChart(padding, toPad);
    	}
	}

	private static class ExplainSeries
    {
        double[] inputs;
        double[] targets;
        double[] hiddenValues;
        ThresholdCurves classifier;
        double[][] weights;
        double[][] expWeights;
        Color[] classColors;
        double[] totals;

        /**
         * weights and expWeights are indexed [class][region]; totals sums the raw, not
         * exponentiated, weights of each class over all regions. targets must be no longer than
         * inputs, and each lookup must return no more entries than there are class colours.
         */
        ExplainSeries(double[] inputs, double[] targets, double[] hiddenValues, ThresholdCurves classifier)
        {
            this.inputs = inputs;
            this.targets = targets;
            this.hiddenValues = hiddenValues;
            this.classifier = classifier;
            this.classColors = this.classifier.colors();
            this.weights = new double[classColors.length][this.inputs.length];
            this.expWeights = new double[classColors.length][this.inputs.length];
            this.totals = new double[classColors.length];
            for (int i=0; i<targets.length; i++) {
                double[] weights = this.classifier.lookup(targets[i]);
                for (int j=0; j<weights.length; j++) {
                    this.weights[j][i] = weights[j];
                    this.expWeights[j][i] = Math.exp(weights[j]);
                    this.totals[j] += weights[j];
                }
            }
        }

        ChartElement inputPlot()
        {
            return padBounds(new ScatterPlot(inputs, targets, null, true, true, 3.0));
        }

        ChartElement hiddenPlot()
        {
            // Plots hiddenValues against the per-class totals, coloured by class, which relies on
            // hiddenValues having one entry per class.
            return padBounds(new ScatterPlot(hiddenValues, totals, classColors, true, true, 6.0));
        }

        ChartElement weightPlot()
        {
            ChartElement[] plots = new ChartElement[classColors.length];
            for (int i=0; i<plots.length; i++) {
                // One scatter per class, all sharing the region inputs as x values and overlaid in
                // one composite.
                plots[i] = new ScatterPlot(inputs, weights[i], true, true, 3.0, classColors[i]);
            }
            return padBounds(new CompositeChart(plots));
        }

        ChartElement expWeightPlot()
        {
            ChartElement[] plots = new ChartElement[classColors.length];
            for (int i=0; i<plots.length; i++) {
                plots[i] = new ScatterPlot(inputs, expWeights[i], true, true, 3.0, classColors[i]);
            }
            return padBounds(new CompositeChart(plots));
        }

        ChartElement classPlot()
        {
            // Draws the classifier's own curves, not the looked-up points.
            return padBounds(new CompositeChart(classifier.toCurves()));
        }

        ChartElement expPlot()
        {
            return padBounds(new CompositeChart(classifier.expCurves()));
        }
    }

    private static class JointSeries
    {
        double[] xInputs, xTargets, yTargets;
        double[] xClasses, yClasses;
        Color[] xColors, yColors;
        double[] sums;

        private JointSeries(ExplainSeries xs, ExplainSeries ys)
        {
            // One entry per (region, x class, y class) triple, ordered by region, then x class,
            // then y class; e.g. 3 regions with 2 and 3 classes give 18 entries.
            int sz = xs.inputs.length * (xs.classColors.length * ys.classColors.length);
            xInputs = new double[sz];
            xTargets = new double[sz];
            yTargets = new double[sz];
            xClasses = new double[sz];
            yClasses = new double[sz];
            xColors = new Color[sz];
            yColors = new Color[sz];
            sums = new double[sz];
            int j = 0;
            for (int i=0; i<xs.inputs.length; i++) {
                for (int xc=0; xc<xs.classColors.length; xc++) {
                    for (int yc=0; yc<ys.classColors.length; yc++) {
                        xInputs[j] = xs.inputs[i];
                        xTargets[j] = xs.targets[i];
                        yTargets[j] = ys.targets[i];
                        xClasses[j] = xs.hiddenValues[xc];
                        yClasses[j] = ys.hiddenValues[yc];
                        xColors[j] = xs.classColors[xc];
                        yColors[j] = ys.classColors[yc];
                        // The joint score of a class pair is the sum of the two series' raw
                        // weights for that region.
                        sums[j] = xs.weights[xc][i] + ys.weights[yc][i];
                        j++;
                    }
                }
            }
        }

        ChartElement toPlot()
        {
            // Each point is drawn twice at the same spot, at size 6 in its x-class colour and at
            // size 9 in its y-class colour.
            ScatterPlot xSeries = new ScatterPlot(xInputs, sums, xColors, true, true, 6.0);
            ScatterPlot ySeries = new ScatterPlot(xInputs, sums, yColors, true, true, 9.0);
            return padBounds(new CompositeChart(xSeries, ySeries));
        }
    }
}
