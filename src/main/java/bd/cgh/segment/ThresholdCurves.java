/*
 * Samples each function once per step of width 1/sampleRate between whole-unit bounds around
 * [minX, maxX] and stores the logarithms. lookup clamps x and returns the row whose step contains
 * it. The plotting methods draw each column with a matching hue.
 */
package bd.cgh.segment;

import app.math.UnivariateFunction;
import app.util.AppException;
import chart.ui.continuous.PolylineLayer;

import java.awt.Color;
import java.util.List;

/**
 * Table of the logarithms of threshold functions, sampled over a range of
 * x values, with lookup of the row nearest to a given x.
 */
public class ThresholdCurves {

	private final double slope;
	private final int offset;
	private final double[][] logTable;
	private final double[] nanRow;
	private final double minX;
	private final double maxX;
	
	public ThresholdCurves(double minX, double maxX, double sampleRate, List<UnivariateFunction> logfuncs) {
		this.minX = minX;
		this.maxX = maxX;
		
		int min = (int)Math.floor(minX);
		int max = (int)Math.ceil(maxX);
		
		this.slope = sampleRate;
		// offset is the row holding x = 0; with minX -1.2, maxX 2.3 and rate 10 the bounds become
		// -2 and 3, offset is 20 and the table has 50 rows, row 0 sampled at -1.95.
		this.offset = (int)Math.floor(-min*slope);
		logTable = new double[(int)Math.ceil((max-min)*slope)][logfuncs.size()];
		
		for (int i = 0; i < logTable.length; i++) {
			double x = (i-offset + 0.5)/slope;
			double[] row = logTable[i];
			for (int j = 0; j < row.length; j++) {
				row[j] = Math.log(logfuncs.get(j).evaluate(x));
			}
		}
		
		nanRow = new double[logfuncs.size()];
	}
	
	public double[] lookup(double x) {
		
		if (Double.isNaN(x))
			return nanRow;
		
		double xx = Math.max(minX, Math.min(x, maxX));
		// In that example x 0.37 gives row floor(20 + 3.7) = 23, sampled at 0.35; the stored row
		// itself is returned, not a copy.
		int i = (int)Math.floor(offset + slope*xx);
		
		if (i < 0) { i = 0; }
		else if (i >= logTable.length) { i = logTable.length-1; }
		
		// only reachable when the table is empty
		if (i < 0)
			throw new AppException("The values of call thresholds in settings "
					+ "are invalid to apply Fasst2 segmentation. Please, correct them first.");
		
		return logTable[i];
	}

	public PolylineLayer[] toCurves() {
		PolylineLayer[] result = new PolylineLayer[logTable[0].length];
		
		for (int i = 0; i < result.length; i++) {
			
			double[] xvals = new double[logTable.length];
			double[] yvals = new double[logTable.length];
			
			for (int j = 0; j < xvals.length; j++) {
				yvals[j] = logTable[j][i];
				// Each row is plotted at the left edge of its step, half a step below its sampling
				// point.
				xvals[j] = (j-offset)/slope;
			}
			
			result[i] = new PolylineLayer(xvals, yvals, colorFor(i));
		}
		
		return result;
	}
	
	private Color colorFor(int i) {
		// Hues are spread evenly, so three functions get hues 0, 1/3 and 2/3 at full saturation
		// and brightness.
		return Color.getHSBColor((i*1.0f/logTable[0].length), 1, 1);
	}

	public Color[] colors() {
		Color[] result = new Color[logTable[0].length];
		
		for (int i = 0; i < result.length; i++) {
			result[i] = colorFor(i);
		}
		
		return result;
	}
	
	public PolylineLayer[] expCurves() {
		PolylineLayer[] result = new PolylineLayer[logTable[0].length];
		
		for (int i = 0; i < result.length; i++) {
			
			double[] xvals = new double[logTable.length];
			double[] yvals = new double[logTable.length];
			
			for (int j = 0; j < xvals.length; j++) {
				yvals[j] = Math.exp(logTable[j][i]);
				xvals[j] = (j-offset)/slope;
			}
			
			result[i] = new PolylineLayer(xvals, yvals, colorFor(i));
		}
		
		return result;
	}
	
}
