/*
 * Extends the marker plot with a text description of the points under the mouse. Subclasses build
 * the series to draw and supply, for a chart x, a position plus sorted ids and matching values.
 * describe keeps the ids within a few pixels of that position whose values lie in a small band
 * around the mouse y, and turns them into an HTML list of at most ten entries. Each entry goes
 * through formatEntry and the shared four-digit format, and PlotData is an array-backed series
 * that subclasses can return from createSeries.
 */
package chart.ui.continuous;

import app.ui.continuous.event.TransformedMouseEvent;
import app.util.Triple;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.text.NumberFormat;
import java.util.Arrays;

/** A plot of 2d points that describes the points under the mouse. */
public abstract class ContinuousPlot extends MarkerPlot
{

    /**
     * This one instance is shared by every plot. The static block below fixes it to exactly four
     * fraction digits, so 2 prints as 2.0000 with the default locale's separators.
     */
    protected static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance();

    static
    {
        NUMBER_FORMAT.setMaximumFractionDigits(4);
        NUMBER_FORMAT.setMinimumFractionDigits(4);
    }


    private ContinuousPlot()
    {
        this(false, false, 2.0);
    }


    public ContinuousPlot(boolean showActiveLabels, boolean useAntialiasing, double radius)
    {
        super(showActiveLabels, useAntialiasing, radius);
    }


    /** @see MarkerPlot#createSeries */
    @Override
    protected abstract PlotData createSeries(AffineTransform modelToView);


    /** Returns a position, sorted ids and their values for the given x, or null. */
    protected abstract Triple<Integer, int[], float[]> getSortedData(double chartX);


    /**
     * Describes the data points near the mouse as HTML, listing at most ten of them, or returns
     * null when there are none.
     */
    @Override
    public java.lang.String describe(TransformedMouseEvent e)
    {
        if (!contains(e.getTransformedX(), e.getTransformedY()))
            return null;
        // The id tolerance is twice the rounded inverse x scale, so an inverse scale of 1.4 gives
        // 2 * 1 = 2 ids on each side. When zoomed in far enough that it rounds to 0, the window
        // would be empty, hence the floor of 1.
        int pixelSensitivity = 2 * (int) Math.round(e.getInverseScaleX());
        if (pixelSensitivity == 0) pixelSensitivity = 1;
        float heightSensitivity = (float) e.getTransformedY();
        // The value band is the mouse y plus or minus twice the inverse y scale, and abs keeps the
        // lower bound below the upper one when that scale is negative.
        float deltaHeightSensitivity = 2 * (float) Math.abs(e.getInverseScaleY());
        float lowerBoundSensitivity = heightSensitivity - deltaHeightSensitivity;
        float upperBoundSensitivity = heightSensitivity + deltaHeightSensitivity;

        Triple<Integer, int[], float[]> data = getSortedData(e.getTransformedX());
        if (data == null)
            return null;

        int position = data.first;
        int[] ids = data.second;
        float[] values = data.third;

        // ids must be sorted ascending for binarySearch. A miss returns -(insertion point) - 1,
        // which is turned back into the first index whose id is at least position -
        // pixelSensitivity; for example, -4 becomes 3.
        int startAtIndex = Arrays.binarySearch(ids, position - pixelSensitivity);
        if (startAtIndex < 0)
            startAtIndex = -startAtIndex - 1;
        NumberFormat.getInstance();
        if (startAtIndex < ids.length)
        {
            final int MAX_POINTS = 10;
            int pointCount = 0;
            boolean printedHeader = false;
            StringBuilder description = new StringBuilder();
            // The window is half-open, so an id equal to position + pixelSensitivity is excluded.
            // values is indexed in step with ids.
            for (int i = startAtIndex; i < ids.length && ids[i] < position + pixelSensitivity; i++)
            {
                if (lowerBoundSensitivity <= values[i]
                        && values[i] <= upperBoundSensitivity)
                {
                    if (!printedHeader) {
                        description.append("<html>");
                        printedHeader = true;
                    }
                    // Every match is counted but only the first ten are appended, so 13 matches
                    // give ten lines followed by "and 3 more".
                    pointCount++;
                    if (pointCount <= MAX_POINTS)
                        description.append(formatEntry(i, data)).append("<br>");
                }
            }
            // printedHeader is set only by a match, so a window that has ids but no value in the
            // band still returns null.
            if (printedHeader) {
                if (pointCount > MAX_POINTS)
                    description.append("and ").append(pointCount - MAX_POINTS).append(" more");
                description.append("</html>");
                return description.toString();
            }
        }
        return null;
    }


    /**
     * Subclasses may override this to change the entry text; by default it prints the id at index
     * i and its value, both with four fraction digits.
     */
    protected java.lang.String formatEntry(final int i, final Triple<Integer, int[], float[]> data)
    {
        return NUMBER_FORMAT.format(data.second[i]) + " = "
                + NUMBER_FORMAT.format(data.third[i]);
    }


    /**
     * yValues must be at least as long as xValues, because size comes from xValues alone.
     */
    public static class PlotData implements MarkerPlot.PointSeries
    {
        public double[] xValues;
        public double[] yValues;
        public Color[] colors;
        public Color color;


        @Override
        public int size()
        {
            return xValues.length;
        }


        @Override
        public double getX(int index)
        {
            return xValues[index];
        }


        @Override
        public double getY(int index)
        {
            return yValues[index];
        }


        @Override
        public Color getColor(int index)
        {
            // A per-point colors array, when set, takes priority over the single color and must
            // cover every index.
            if (colors != null)
                return colors[index];
            else
                return color;
        }
    }
}
