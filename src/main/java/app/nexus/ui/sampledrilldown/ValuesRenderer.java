/*
 * Plots probe values as points on a continuous chart. Each probe becomes an x at its midpoint, a y
 * at its value, and a start-end range shown when a point is labelled. Data arrives either as ready
 * parallel arrays with per-point colors or as a probe list that the constructors unpack. getBounds
 * gives the plot's extent, and createSeries maps the points through the chart's transform into
 * screen coordinates with their colors. getSortedData hands the same x and y arrays back to the
 * base class, and formatEntry uses those indices to look up the ranges.
 */
package app.nexus.ui.sampledrilldown;

import genome.model.RegionList;
import app.util.ArrayUtils;
import app.util.Triple;
import chart.ui.continuous.ContinuousPlot;
import genome.valregs.ArrayValue;
import genome.valregs.Region;
import bd.nexus.ui.options.DisplayOptions;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

/**
 * Draws one point per probe, with per-probe start and end ranges used for point labels.
 */
public class ValuesRenderer extends ContinuousPlot{

    private DisplayOptions options;
    private int[] xs;
    private float[] ys;
    private int[] starts;
    private int[] ends;
    private Color[] colors;

    /**
     * xs, ys, starts, ends and colors are parallel: every method indexes them by the same point
     * index, so each must be as long as xs.
     */
    public ValuesRenderer(int[] xs,
                     float[] ys,
                     Color[] colors,
                     int[] starts,
                     int[] ends,
                     boolean logX,
                     boolean logY,
                     double maxRange,
                     DisplayOptions options) {
        super(logX, logY, maxRange);
        this.xs = xs;
        this.ys = ys;
        this.starts = starts;
        this.ends = ends;
        this.colors = colors;
        this.options = options;
    }

    /**
     * Leaves colors null, so createSeries falls back to the single Probe_color option.
     */
    private ValuesRenderer(RegionList<ArrayValue> probes, boolean logX, boolean logY, double maxRange){
        super(logX, logY, maxRange);
        xs = new int[probes.size()];
        ys = new float[probes.size()];
        starts = new int[probes.size()];
        ends = new int[probes.size()];
        for (int i=0; i<xs.length; i++){
            Region probe = probes.get(i);
            // Coordinates are truncated to int, so a midpoint of 1500.5 becomes an x of 1500.
            xs[i] = (int)probe.getMidpoint();
            ys[i] = (float)((ArrayValue)probe.getValue()).value;
            starts[i] =(int)probe.getStart();
            ends[i] = (int)probe.getEnd();
        }
    }

    public ValuesRenderer(RegionList<ArrayValue> probes, DisplayOptions options){
        // The x axis is linear and the y axis is logarithmic.
        this(probes, false, true, 2);
        // options is set after the delegated constructor returns, because that constructor does
        // not take it.
        this.options = options;
    }

    @Override
    protected String formatEntry(int index, Triple<Integer, int[], float[]> dataPoints){
        // The value comes from dataPoints, but the range comes from starts and ends by the same
        // index. Both line up only because getSortedData returns ys itself.
        return NUMBER_FORMAT.format(starts[index])+"-"+
                NUMBER_FORMAT.format(ends[index])+" = "+
                NUMBER_FORMAT.format(dataPoints.third[index]);
    }

    @Override
    public Rectangle2D getBounds() {
        // With no probes there are no bounds, and callers get null.
        if (xs.length==0){
            return null;
        }
        else{
            double minX = ArrayUtils.minInt(xs);
            double maxX = ArrayUtils.maxInt(xs);
            // NaN values are skipped when finding the y extent, so one missing value does not make
            // the bounds NaN.
            double minY = ys[ArrayUtils.argMinFloatIgnoringNaN(ys)];
            double maxY = ys[ArrayUtils.argMaxFloatIgnoringNaN(ys)];
            Rectangle2D.Double bounds = new Rectangle2D.Double();
            // For example, xs from 100 to 900 and ys from -1 to 2 give a rectangle at (100, -1)
            // that is 800 wide and 3 high.
            bounds.setFrameFromDiagonal(minX, minY, maxX, maxY);
            return bounds;
        }
    }

    @Override
    protected PlotData createSeries(AffineTransform scale) {
        PlotData result = new PlotData();
        // Without per-point colors, each call builds a fresh array that gives every point the
        // Probe_color option.
        if (colors == null){
            result.colors = new Color[xs.length];
            Arrays.fill(result.colors, options.getDrillDownColor("Probe_color"));
        }
        else{
            result.colors = colors;
        }
        double scaleX = scale.getScaleX();
        double shearX = scale.getShearX();
        double transX = scale.getTranslateX();
        double scaleY = scale.getScaleY();
        double shearY = scale.getShearY();
        double transY = scale.getTranslateY();
        double[] x2 = new double[xs.length];
        double[] y2 = new double[xs.length];
        for (int i=0; i<xs.length; i++){
            // This applies the full affine map, x' = m00·x + m01·y + m02, with shear terms
            // included. For example, a scale of 2 and a translate of 10 send x=5 to 20.
            x2[i] = scaleX*xs[i]+shearX*ys[i]+transX;
            // The y coordinate likewise adds shearY times x, the m10 term of the transform.
            y2[i] = scaleY*ys[i]+shearY*xs[i]+transY;
        }
        result.xValues = x2;
        result.yValues = y2;
        return result;
    }

    @Override
    protected Triple<Integer, int[], float[]> getSortedData(double scale) {
        // The same arrays are returned at every scale. Only the scale is truncated to an int.
        return Triple.of((int)scale, xs, ys);
    }
}
