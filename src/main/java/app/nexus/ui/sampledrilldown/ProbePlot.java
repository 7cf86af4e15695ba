package app.nexus.ui.sampledrilldown;

import nexus.ui.options.OptionsManager;
import chart.ui.continuous.ContinuousPlot;
import app.util.Triple;
import app.util.ArrayUtils;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

/**
 * Scatterplot of probe points; xValues, yValues and colors are parallel arrays indexed by point,
 * and yValues must be at least as long as xValues.
 */
public class ProbePlot extends ContinuousPlot {
	private float[] xValues;
	private int[] yValues;
	private Color[] colors;

	/**
	 * Create new probe scatterplot.
	 * 
	 * @param xValues x-values for points
	 * @param yValues corresponding y-value for each point
	 * @param colors array of color for each point [OPTIONAL], the probe color is used when absent
	 */
	public ProbePlot(float[] xValues, int[] yValues, Color[] colors, boolean filled, boolean outlined, double size) {
		super(filled, outlined, size);
		this.xValues = xValues;
		this.yValues = yValues;
		this.colors = colors;
	}

	/**
	 * Calculate the bounds of the scatterplot based on the point data.
	 * 
	 * @return rectangle representing the range of values defined by the point data, or
	 *         <code>null</code> if there are no points
	 */
	@Override
	public Rectangle2D getBounds() {
		// An empty plot has no extent, so callers get null instead of a zero-size rectangle.
		if (xValues.length == 0) return null;
		double minX = ArrayUtils.minFloat(xValues);
		double maxX = ArrayUtils.maxFloat(xValues);
		double minY = ArrayUtils.minInt(yValues);
		double maxY = ArrayUtils.maxInt(yValues);

		Rectangle2D.Double rect = new Rectangle2D.Double();
		// The corners come from independent minima and maxima, e.g. x in 1..3 and y in 0..10 give
		// a frame at (1, 0) with width 2 and height 10.
		rect.setFrameFromDiagonal(minX, minY, maxX, maxY);
		return rect;
	}

	/**
	 * Adjusts the points' x-value and consolidates it with the corresponding y-value to create the
	 * point's graphical coordinates.
	 * 
	 * @param transform affine transform to be applied to the coordinates (actual values to visual
	 *            space)
	 * @return plot data holding the point colors and the transformed x and y coordinates
	 */
	@Override
	protected ContinuousPlot.PlotData createSeries(AffineTransform transform) {
		ContinuousPlot.PlotData plotData = new ContinuousPlot.PlotData();
		// Without per-point colors every point gets the configured probe color, one array entry
		// per point.
		if (colors == null) {
			plotData.colors = new Color[xValues.length];
			Arrays.fill(plotData.colors, OptionsManager.getInstance().getDataOptions().getBaseColors().get("Probe_color"));
		} else {
			plotData.colors = colors;
		}
		
		double scaleX = transform.getScaleX();
		double shearX = transform.getShearX();
		double translateX = transform.getTranslateX();
		double scaleY = transform.getScaleY();
		double shearY = transform.getShearY();
		double translateY = transform.getTranslateY();
		
		double[] xs = new double[xValues.length];
		double[] ys = new double[xValues.length];

		for (int i = 0; i < xValues.length; i++) {
			// Applies the affine transform by hand: x' = scaleX*x + shearX*y + translateX, y' =
			// shearY*x + scaleY*y + translateY; e.g. scale 2, translate 10, x = 3 gives 16.
			xs[i] = (scaleX * xValues[i]) + (shearX * yValues[i]) + translateX;
			ys[i] = (scaleY * yValues[i]) + (shearY * xValues[i]) + translateY;
		}

		plotData.xValues = xs;
		plotData.yValues = ys;

		return plotData;
	}

	@Override
	protected Triple<Integer, int[], float[]> getSortedData(double searchArea) {
		return null;
	}
}
