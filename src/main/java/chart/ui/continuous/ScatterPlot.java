package chart.ui.continuous;

import nexus.ui.options.OptionsManager;
import app.util.ArrayUtils;
import app.util.Triple;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

/**
 * A group of points with each given an explicit x- and y-coordinate.
 */
public class ScatterPlot extends ContinuousPlot
{
    /** Point coordinates. */
    double xs[], ys[];

    /** Return values reused for efficiency. */
    PlotData data;

    /**
     * Construct a Scatter plot with a list of dots.
     * @param xs x-coordinates.
     * @param ys y-coordinates.
     * @param colors (optional) colors for the symbols.
     * @param points passed to {@link ContinuousPlot}.
     * @param lines passed to {@link ContinuousPlot}.
     * @param pointSize passed to {@link ContinuousPlot}.
     */
    public ScatterPlot (double xs[], double ys[],
            Color colors[],
            boolean points, boolean lines, double pointSize)
    {
        super (points, lines, pointSize);

        // Both arrays are kept by reference, not copied. ys must be at least as long as xs,
        // because both loops index ys by the length of xs.
        this.xs = xs;
        this.ys = ys;

        // One PlotData is filled again on every createSeries call, so each call overwrites the
        // result of the one before.
        data = new PlotData ();
        data.xValues = new double [xs.length];
        data.yValues = new double [xs.length];

        // When colors is null, every point gets the "Probe_color" option. A given array is used as
        // it is.
        if (colors == null)
        {
            data.colors = new Color [xs.length];
            Arrays.fill (data.colors,
                    OptionsManager.getInstance ().getDataOptions ().getDrillDownColor (
                    "Probe_color"));
        }
        else
            data.colors = colors;
    }

    /**
     * Construct a Scatter plot with a list of dots of the same color.
     * @param xs x-coordinates.
     * @param ys y-coordinates.
     * @param points passed to {@link ContinuousPlot}.
     * @param lines passed to {@link ContinuousPlot}.
     * @param pointSize passed to {@link ContinuousPlot}.
     * @param color color of all dots.
     */
    public ScatterPlot (double xs[], double ys[],
            boolean points, boolean lines, double pointSize,
            Color color)
    {
        // makeColors is static, so it can run inside the this(...) argument list.
        this (xs, ys, makeColors (xs.length, color), points, lines, pointSize);
    }

    /** Build a list of colors that all have the same value. */
    private static Color[] makeColors (int len, Color c)
    {
        Color out[] = new Color [len];
        Arrays.fill (out, c);
        return out;
    }

    /** Calculate the data bounds. */
    @Override
    public java.awt.geom.Rectangle2D getBounds ()
    {
        // Returning null makes CompositeChart skip this plot when it joins bounds.
        if (xs.length == 0)
            return null;

        double
                left = ArrayUtils.minDouble (xs),
                right = ArrayUtils.maxDouble (xs),
                bottom = ArrayUtils.minDouble (ys),
                top = ArrayUtils.maxDouble (ys);

        java.awt.geom.Rectangle2D.Double o = new java.awt.geom.Rectangle2D.Double ();
        // For xs {1, 3} and ys {2, 5}, this gives x=1, y=2, w=2, h=3.
        o.setFrameFromDiagonal (left, bottom, right, top);
        return o;
    }

    /** Transform the points into device space. */
    @Override
    protected PlotData createSeries (AffineTransform tform)
    {
        // Applies the full affine map: x' = sx*x + shx*y + dx, y' = shy*x + sy*y + dy.
        double
                sx = tform.getScaleX (), shx = tform.getShearX (), dx = tform.getTranslateX (),
                sy = tform.getScaleY (), shy = tform.getShearY (), dy = tform.getTranslateY ();

        double
                xv[] = data.xValues,
                yv[] = data.yValues;

        for (int p = 0; p < xs.length; ++p)
        {
            // With scale 2, translate (10, 0) and no shear, the point (3, 4) maps to (16, 8).
            xv[p] = sx * xs[p] + shx * ys[p] + dx;
            yv[p] = sy * ys[p] + shy * xs[p] + dy;
        }
        return data;
    }

    /** No sorted data; returns <tt>null</tt>. */
    @Override
    protected Triple<Integer, int[], float[]> getSortedData (double boxInflation)
    {
        // Returning null means there is no sorted index for this plot.
        return null;
    }
}
