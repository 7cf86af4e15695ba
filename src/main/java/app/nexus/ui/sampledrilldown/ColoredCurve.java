/*
 * Draws many values per genomic position: row j places each offset in sampleIndices[j] at x =
 * positions[j] + offset, with y taken from values[j] at the same slot. getBounds computes the data
 * extent once and caches it. createSeries keeps the rows whose positions fall in the visible x
 * range and maps each point through the plot transform, giving it a color. getSortedData finds the
 * row that covers a position. The three row arrays are indexed in parallel and positions must be
 * sorted ascending.
 */
package app.nexus.ui.sampledrilldown;

import chart.ui.continuous.ContinuousPlot;
import app.util.ArrayUtils;
import app.util.Triple;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

/**
 * Render samples (multiple values) for each point
 * in the root chromosome scene.
 */
public class ColoredCurve extends ContinuousPlot {
	private double[] positions;
	private int[][] sampleIndices;
	private float[][] values;
	/**
	 * Per-sample colors with the same shape as values; when null, each row is drawn in one color
	 * taken from colors.
	 */
	private Color[][] colorGrid;
	/**
	 * Filled by getBounds on its first call and never recomputed afterwards.
	 */
	private Rectangle2D bounds;
	private Color[] colors;

	public ColoredCurve(double[] positions, int[][] sampleIndices, float[][] values,
			Color[][] dataColors, boolean logX, boolean logY, double radius) {
		super(logX, logY, radius);
		this.positions = positions;
		this.sampleIndices = sampleIndices;
		this.values = values;
		colorGrid = dataColors;
	}
	
	public void setColors(Color[] colors) {
		this.colors = colors;
	}
	
	/**
	 * X spans positions[j] plus the smallest and largest offset of each nonempty row, and y spans
	 * the smallest and largest value. Empty data falls back to 0..1 in x and -0.01..0.01 in y;
	 * setFrameFromDiagonal orders the corners, so top holding the minimum is fine.
	 */
	private Rectangle2D computeBounds() {
		double left = Double.POSITIVE_INFINITY, right = Double.NEGATIVE_INFINITY;
		for (int j = 0; j < sampleIndices.length; ++j) {
			if (sampleIndices[j].length > 0) {
				left = Math.min(left, positions[j] + ArrayUtils.minInt(sampleIndices[j]));
				right = Math.max(right, positions[j] + ArrayUtils.maxInt(sampleIndices[j]));
			}
		}
		if (Double.isInfinite(left)) {
			left = 0.0;
			right = 1.0;
		}
		double top = Double.POSITIVE_INFINITY, bottom = Double.NEGATIVE_INFINITY;
		for (int j = 0; j < values.length; ++j) {
			if ( values[j].length > 0) {
				top = Math.min(top, ArrayUtils.minFloat(values[j]));
				bottom = Math.max(bottom, ArrayUtils.maxFloat(values[j]));
			}
		}
		if (Double.isInfinite(top)) {
			top = -0.01;
			bottom = 0.01;
		}
		Rectangle2D.Double rect = new Rectangle2D.Double();
		rect.setFrameFromDiagonal(left, top, right, bottom);
		return rect;
	}
	
	@Override
	public Rectangle2D getBounds() {
		if (bounds == null) {
			bounds = computeBounds();
		}
		return bounds;
	}
	
	@Override
	protected PlotData createSeries(AffineTransform at) {
		final double xs = at.getScaleX(), xh = at.getShearX(), xt = at.getTranslateX();
		final double ys = at.getScaleY(), yh = at.getShearY(), yt = at.getTranslateY();
		PlotData renderData = new PlotData();
		double x, y;
		int k = 0;
		// Requires positions sorted ascending. A miss steps back to the row that starts before
		// minPoint, so a partly visible row is still drawn. For positions {0,100,200} and
		// minPoint x 150, binarySearch returns -3 and over becomes 1.
		int over = Arrays.binarySearch(positions, minPoint.getX());
		if (over < 0) {
			over = Math.max(0, -over - 2);
		}
		// end is exclusive: a miss gives the insertion point, so rows before maxPoint are kept,
		// while an exact hit leaves out the row at maxPoint.
		int end = Arrays.binarySearch(positions, maxPoint.getX());
		if (end < 0) {
			end = -end - 1;
		}
		if (end > sampleIndices.length) {
			--end;
		}
		// The first pass counts points so the output arrays are sized exactly.
		int n = 0;
		for (int j = over; j < end; ++j) {
			int[] sampleIndices = this.sampleIndices[j];
			if (sampleIndices != null) {
				n += sampleIndices.length;
			}
		}
		double[] rx = new double[n];
		double[] ry = new double[n];
		Color[] colors = new Color[n];
		for (int i = over; i < end; ++i) {
			double px = positions[i];
			int[] sampleIndices = this.sampleIndices[i];
			float[] values = this.values[i];
			Color[] rowColors = null;
			// With no colorGrid, setColors must have supplied an entry for every drawn row.
			Color color = null;
			if (colorGrid != null) {
				// probe colors
				rowColors = colorGrid[i];
			}
			else {
				// sample colors
				color = this.colors[i];
			}
			for (int j = 0; j < sampleIndices.length; ++j) {
				x = px + sampleIndices[j];
				y = values[j];
				// Same as at.transform on (x, y): x' = m00*x + m01*y + m02 and y' = m10*x + m11*y
				// + m12.
				rx[k] = xs * x + xh * y + xt;
				ry[k] = ys * y + yh * x + yt;
				colors[k++] = rowColors != null ?
						rowColors[j] : color;
			}
		}
		renderData.xValues = rx;
		renderData.yValues = ry;
		renderData.colors = colors;
		return renderData;
	}
	
	@Override
	protected Triple<Integer, int[], float[]> getSortedData(double pos) {
		// Picks the row at or before pos, but never the last row. For positions {0,100,200} and
		// pos 250, binarySearch gives -4, i becomes 2 and is clamped to 1, and the returned offset
		// is 150.
		int i = Arrays.binarySearch(positions, pos);
		if (i < 0) {
			i = Math.max(0, -i - 2);
		}
		if (i >= positions.length - 1) {
			i = positions.length - 2;
		}
		return Triple.of(
				(int) (pos - positions[i]),
				sampleIndices[i],
				values[i]
		);
	}
}
