package app.util;

import java.util.LinkedList;
import java.util.TreeSet;

/**
 * Keeps track of a percentile over a window of samples, from which the oldest
 * sample can be evicted.
 *
 * If there are n values and are looking for the 50th percentile, this sorts the
 * values and looks for the n/2'th value. If the percentile falls between two values,
 * it linearly interpolates between those two values.
 */
public class RunningPercentile
{
	/**
	 * Invariant: every sample in lower sorts before every sample in upper, and lower holds exactly
	 * targetLowerSize() samples.
	 */
	private TreeSet<Sample> lower = new TreeSet<Sample>();
	private TreeSet<Sample> upper = new TreeSet<Sample>();
	private double percentile;
	private LinkedList<Sample> window = new LinkedList<Sample>();
	private int counter = 0;

	public RunningPercentile(double percentile)
	{
		this.percentile = percentile;
	}

	public void evictOldest()
	{
		// The window is shortened before the target size is recomputed, so the rebalance uses the
		// new count.
		Sample removed = window.pollFirst();
		if (removed == null) {
			throw new IllegalStateException("Already empty");
		}
		// see whether we removed it from the lower or upper half
		if (lower.remove(removed)) {
			// check to make sure our indexing request is still valid
			int sizeLower = targetLowerSize();
			// Removing from lower can leave it one short, so the smallest sample of upper moves
			// down.
			if (lower.size() < sizeLower) {
				lower.add(upper.pollFirst());
			}
		} else {
			upper.remove(removed);
			// Removing from upper can leave lower one too large, so its largest sample moves up.
			int sizeLower = targetLowerSize();
			if (lower.size() > sizeLower) {
				upper.add(lower.pollLast());
			}
		}
	}

	private int targetLowerSize()
	{
		return (int) Math.ceil(targetRank());
	}

	/**
	 * Zero-based rank of the percentile. For p = 0.5 and 4 samples this is 1.5.
	 */
	private double targetRank()
	{
		return percentile * (window.size() - 1);
	}

	public int size()
	{
		return window.size();
	}

	public double getPercentile()
	{
		// With an empty window this throws NoSuchElementException from TreeSet.first.
		double rank = targetRank();
		double deviation = rank - Math.floor(rank);
		// An integral rank is the element at that index, which is the first in upper because lower
		// holds exactly rank samples.
		if (deviation == 0.) {
			return upper.first().value;
		} else {
			// Samples 10, 20, 30, 40 at p = 0.5 give 0.5 * 20 + 0.5 * 30 = 25.
			return (1. - deviation) * lower.last().value + deviation * upper.first().value;
		}
	}

	// strategy:
	// if we're trying to find the 40th percentile out of two samples, then
	// x_(1 + 40% * (2 - 1)) = x_1.4 = 60%*x_1 + 40%*x_2
	// if we're trying to find the 60th percentile out of two samples, you'd get
	// x_1.6 = 40%*x_1 + 60%*x_2
	// if we're trying to find the median (50th percentile out of two samples,
	// you'd get
	// x_1.5 = 50%*x_1 + 50%*x_2
	public void add(double value)
	{
		// The window is appended to before the target size is read, so the target already counts
		// the new sample.
		Sample sample = new Sample(counter++, value);
		window.add(sample);
		// assign to the bucket, then rebalance if necessary
		int sizeLower = targetLowerSize();
		// A single add raises the target by at most one, so a single swap restores the invariant.
		if (lower.size() < sizeLower) {
			// always add to the lower side if below the target size
			// (and if value > min of upper side, put that in the lower and this in upper)
			if (upper.size() == 0 || value <= upper.first().value) {
				lower.add(sample);
			} else {
				Sample swap = upper.first();
				upper.remove(swap);
				lower.add(swap);
				upper.add(sample);
			}
		} else {
			// equality or too big, it goes on the upper
			// if (value <= max of lower side, move a value across)
			if (lower.size() == 0 || lower.last().value <= value) {
				upper.add(sample);
			} else {
				Sample swap = lower.last();
				lower.remove(swap);
				upper.add(swap);
				lower.add(sample);
			}
		}
	}

	/**
	 * The counter is not reset, so sequence numbers stay unique across clears.
	 */
	public void clear()
	{
		lower.clear();
		upper.clear();
		window.clear();
	}

	private static class Sample implements Comparable<Sample>
	{
		double value;
		int seq;

		private Sample(int seq, double value)
		{
			this.seq = seq;
			this.value = value;
		}

		public int compareTo(Sample o)
		{
			// Ties on value fall back to the sequence number, so equal values remain distinct
			// entries in the TreeSets.
			double cmp = value - o.value;
			if (cmp < 0) {
				return -1;
			} else if (cmp > 0) {
				return 1;
			} else {
				// equal but different insertion points
				return seq - o.seq;
			}
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof Sample) {
				Sample that = (Sample) obj;
				// Matches compareTo, so a sample can only be removed as the exact instance added.
				return seq == that.seq && value == that.value;
			} else {
				return false;
			}
		}

		@Override
		public int hashCode()
		{
			return seq;
		}

		@Override
		public String toString()
		{
			return Double.toString(value);
		}
	}
}
