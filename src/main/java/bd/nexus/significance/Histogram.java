/*
 * Counts values in fixed-width bins, with bin i covering [origin + i*binWidth, origin +
 * (i+1)*binWidth). add ignores NaN or out-of-range values, and countAt reads them as zero.
 * cumulative and mergeBelow return new histograms.
 */
package bd.nexus.significance;

/**
 * A histogram with bins of a fixed width.
 */
public class Histogram {

	private double binWidth;
	private double origin;
	private double[] counts;
	
	/**
	 * Bins are aligned to multiples of binWidth, with one spare bin past high: low 0, high 1 and
	 * width 0.5 give first 0, last 3 and four bins starting at 0, 0.5, 1 and 1.5.
	 */
	public Histogram(double low, double high, double binWidth) {
		if (low > high) {
			throw new IllegalArgumentException("low (" + low + ") greater than high (" + high + ")");
		}
		
		int first = (int) Math.floor(low / binWidth);
		int last = (int) Math.floor(high / binWidth) + 1;
		
		this.binWidth = binWidth;
		this.origin = first * binWidth;
		counts = new double[last - first + 1];
	}
	
	/**
	 * Stores the given array with origin 0, so bin k stands for k*binWidth, and later writes to
	 * the array show in the histogram.
	 */
	public Histogram(double[] counts, double binWidth) {
		this.binWidth = binWidth;
		origin = 0;
		this.counts = counts;
	}
	
	private Histogram(double origin, double binWidth, double[] counts) {
		this.origin = origin;
		this.binWidth = binWidth;
		this.counts = counts;
	}
	
	public void add(double value, double weight) {
		int i = indexOf(value);
		if (i >= 0 && i < counts.length) {
			counts[i] += weight;
		}
	}
	
	public double[] getCounts() {
		return counts;
	}
	
	public int indexOf(double value) {
		if (Double.isNaN(value)) {
			return -1;
		} else {
			return (int) Math.floor((value - origin) / binWidth);
		}
	}
	
	public double binValue(int i) {
		return origin + binWidth * i;
	}
	
	// Merge all counts below limit into the first bin.
	public Histogram mergeBelow(double value) {
		int zeroIndex = indexOf(0);
		int limit = indexOf(value);
		double[] merged = new double[Math.max(counts.length - zeroIndex, counts.length - limit + 1)];
		for (int j = 0; j < limit; j++) {
			merged[0] += counts[j];
		}
		for (int j = limit; j < counts.length; j++) {
			merged[j - limit + 1] = counts[j];
		}
		return new Histogram(0, binWidth, merged);
	}
	
	public double countAt(double value) {
		if (Double.isNaN(value)) {
			return 0;
		} else {
			int i = indexOf(value);
			if (i < 0 || i >= counts.length) {
				return 0;
			}
			return counts[i];
		}
	}
	
	/**
	 * Divides in place so the counts sum to 1.
	 */
	public void normalize() {
		// add up all the elements
		double sum = 0;
		for (double d : counts) {
			sum += d;
		}
		
		// normalize
		for (int i = 0; i < counts.length; i++) {
			counts[i] /= sum;
		}
	}
	
	// Convert the histogram to a cumulative one, summed from the last bin down
	public Histogram cumulative() {
		// Bin i then holds the total of bins i and above: counts [1,2,3] become [6,5,3].
		double[] ret = new double[counts.length];
		double sum = 0;
		for (int i = counts.length - 1; i >= 0; i--) {
			sum += counts[i];
			ret[i] = sum;
		}
		return new Histogram(origin, binWidth, ret);
	}
}
