package bd.nexus.ui.dynamed;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * Represents a collection of probe indices for pixel-level rendering.
 * Provides the following rendering strategies:
 * - Single probe wider than a few pixels: Renders colored range bar
 * - Single narrow probe within the bucket bounds: Renders dot mark at the bucket center
 * - Single narrow probe extending past the bucket bounds: Renders dot glyph at the probe center
 * - Multiple probes: Renders dot with summary statistics
 *
 */
class Bucket {
	
	/**
	 * DecimalFormat is not thread-safe, and this instance is shared by all buckets.
	 */
	private static final DecimalFormat GROUPING_FORMAT = new DecimalFormat("#,###");
	private static final int INITIAL_CAPACITY = 16;
	
	/**
	 * Helper method for formatting the hover label of a single probe.
	 * 
	 * @param min
	 *        The start coordinate of the probe
	 * @param max
	 *        The end coordinate of the probe
	 * @param value
	 *        The value of the probe
	 * @return
	 *        String to be displayed as the mouse hover text
	 */
	private String rangeLabel(int min, int max, float value) {
		return GROUPING_FORMAT.format(min) + "-" + GROUPING_FORMAT.format(max) + ": " + value;
	}
	
	/**
	 * Renders a single probe as a range bar or a dot.
	 *
	 * @return Render result containing the mark or glyph
	 */
	private RenderResult renderSingle(ProbeData probeData, ColorMap colorMap, AffineTransform t,
	                                  double bucketMinX, double bucketMaxX) {
		// A single-probe bucket holds exactly one index, at position 0.
		int k        = values[0];
		Color color  = colorMap.colorFor(probeData.colorIndex, k);
		int min      = probeData.starts[k];
		int max      = probeData.ends[k];
		float value  = probeData.values[k];
		String label = rangeLabel(min, max, value);
		double mag   = t.getScaleX(), off = t.getTranslateX();
		// When enabled, starts and ends are offsets from startPosition; otherwise they are used as
		// absolute coordinates.
		double d     = (probeData.enabled) ? probeData.startPosition : 0.0d;  // relative-coordinate offset
		double minX  = mag * (min + d) + off;
		double maxX  = mag * (max + d) + off;
		double y     = t.getScaleY() * value + t.getTranslateY();
		// A bar is used only above 4 px, so RangeGlyph's 2 px inset at each end still leaves a
		// visible line. For example, start 100, end 110 at scale 0.5 gives 5 px, which is a bar.
		boolean multPix = (maxX - minX > 4.0d);
		// A narrow probe that spills past the bucket is drawn at its own centre as a glyph, not
		// snapped to the bucket.
		boolean needsSumDot = (minX < bucketMinX || maxX > bucketMaxX);
		RenderResult res;
		if (multPix) {
			res = new RenderResult(null, new RangeGlyph(color, minX, maxX, y, label));
		} else if (needsSumDot) {
			res = new RenderResult(null, new DotGlyph(color, (minX + maxX) / 2.0d, y, label));
		} else {
			// A narrow probe inside the bucket is snapped to the bucket centre as a mark.
			DotMark mark = new DotMark(color, (bucketMinX + bucketMaxX) / 2.0d, y, label);
			res = new RenderResult(mark, null);
		}
		return res;
	}
	
	/**
	 * Helper method for formatting summary statistics as an HTML string.
	 *
	 * @param probeCount Number of probes in the bucket
	 * @param minimum    Minimum probe value
	 * @param median     Median probe value
	 * @param maximum    Maximum probe value
	 * @return Formatted summary statistics string
	 */
	private String summaryLabel(int probeCount, float minimum, float median, float maximum) {
		String info = "<html>Number of probes: " + probeCount +
				"<br>Minimum probe value: " + minimum +
				"<br>Median probe value: " + median +
				"<br>Maximum probe value: " + maximum + "</html>";
		return info;
	}
	
	/**
	 * Renders a summary statistics dot for multiple probes.
	 *
	 * @return Render result containing summary statistics
	 */
	private RenderResult renderSummary(ProbeData probeData, ColorMap colorMap, AffineTransform t, double x) {
		float[] values = probeData.values, txset;
		// Values are sorted in a copy, so probeData.values keeps its order.
		txset = new float[count];                   // used for sorting
		int[] counters = new int[colorMap.size()];
		int p;
		for (int i = 0; i < count; i++) {
			p = this.values[i];
			txset[i] = values[p];
			counters[colorMap.bucketOf(probeData.colorIndex, p)]++;
		}
		Arrays.sort(txset);
		// render() only sends count >= 2 here, so txset is never empty.
		float minimum = txset[0], median, maximum = txset[txset.length - 1];
		int mid = txset.length / 2;
		median = txset[mid];
		// An even count averages the two middle values: [1,3,5,7] gives mid 2 and median (5+3)/2 =
		// 4.
		if (txset.length % 2 == 0)
			median = (median + txset[mid - 1]) / 2.0f;
		// Get color index of the most abundant color allocation
		int k = 0, max = counters[0];
		// Strict comparison, so tied colours resolve to the lowest index.
		for (int i = 1; i < counters.length; i++) {
			int crt = counters[i];
			if (max < crt) {
				k = i;
				max = crt;
			}
		}
		Color color = colorMap.colorAt(k);
		double y = t.getScaleY() * median + t.getTranslateY();
		String label = summaryLabel(count, minimum, median, maximum);
		return new RenderResult(new DotMark(color, x, y, label), null);
	}

	/**
	 * Starts at 1 because the constructor stores the first index.
	 */
	int count        = 1; // including the first (initial) index
	private int[] values = new int[INITIAL_CAPACITY];
	
	Bucket(int k0) {
		this.values[0] = k0;
	}
	
	/**
	 * Adds a probe index to this bucket.
	 *
	 * @param index Probe index to add (must be non-negative)
	 */
	void add(int index) {
		// Doubles the capacity when full, so 16 grows to 32 and then 64.
		if (count == values.length)
			values = Arrays.copyOf(values, 2 * count);
		values[count++] = index;
	}
	
	/**
	 * Renders the probe bucket to the specified horizontal position.
	 *
	 * @return Render result containing either a mark or a glyph
	 */
	RenderResult render(ProbeData probeData, ColorMap colorMap, AffineTransform t,
	                    double minX, double maxX) {
		// One index gives a bar or dot for that probe; more give a summary dot at the bucket
		// centre.
		return (count == 1) ? renderSingle(probeData, colorMap, t, minX, maxX)
			                : renderSummary(probeData, colorMap, t, (minX + maxX) / 2.0d);
	}
}
