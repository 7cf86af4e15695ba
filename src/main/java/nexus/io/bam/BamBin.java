/*
 * Holds one genomic bin built from BAM data. Each bin has a start, a length, per-track values plus
 * one trailing median slot, and left and right margins that record how near the data came to each
 * edge. Data enters through takeCount, addValue or addToBin. collapse trims the bin to its
 * margins, and combine or absorb merges neighbouring bins. filterBins normalizes the values before
 * computeMedian and writeRatio produce log2 ratios. Value shows a bin as a region whose reading
 * depends on the static track index shared by all bins.
 */
package nexus.io.bam;

import genome.valregs.DoubleRegion;
import genome.valregs.Region;
import app.util.AppException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class BamBin implements Comparable<BamBin> {

	private static final double MAX_RATIO = 2D;

	private static final double MIN_RATIO = 0.5D;

	private static final double LOG2 = Math.log(2);

	/**
	 * One track index shared by all Value regions of every bin; setCurrentIndex chooses which
	 * track getValue reads.
	 */
	private static int currentIndex = 0;

	protected int start;
	protected int length;

	/**
	 * Smallest left and right gaps between the data seen so far and the bin edges, stored as
	 * shorts, so the offsets must fit in that range.
	 */
	private short minLeft;
	private short minRight;
	private int binCount;
	private float[] values;

	public BamBin(int[] estimateCoordinates) {
		this.start = estimateCoordinates[0];
		this.length = 1 + estimateCoordinates[1] - start;
		reset(0);
	}

	/**
	 * When style is true, start is a bin index and is multiplied by length; 12 with length 100
	 * gives 1200.
	 */
	public BamBin(int start, int length, int valueCount, boolean style) {
		this.start = style ? start * length : start;
		this.length = length;
		reset(valueCount);
	}

	/**
	 * Integer division snaps an arbitrary start down to its grid bin: start 1234 with length 100
	 * becomes index 12, then position 1200.
	 */
	public BamBin(int start, int length, int valueCount) {
		this(start / length, length, valueCount, true);
	}

	private void reset(int valueCount) {
		minLeft = Short.MAX_VALUE;
		minRight = Short.MAX_VALUE;
		binCount = valueCount;
		// The extra slot at index valueCount receives the median from computeMedian and is the
		// divisor in writeRatio.
		values = new float[valueCount + 1];
	}

	/**
	 * Clips the inclusive block to the bin end and adds the covered bases to values[0]. For start
	 * 100, length 50 and block 120..200, leftPos is 20, the count 81 is cut to 30, the result is
	 * 30, and minRight becomes 0.
	 */
	public int takeCount(int blockStart, int blockEnd) {

		int leftPos = blockStart - start;
		if (leftPos < minLeft) {
			minLeft = (short) leftPos;
		}
		int limit = length - leftPos;
		int result = 1 + blockEnd - blockStart;
		if (result > limit) {
			result = limit;
		}
		values[0] = values[0] + result;
		limit -= result;
		if (limit < minRight) {
			minRight = (short) limit;
		}
		return result;
	}

	/**
	 * Moves the bin onto grid position i*length and shifts both margins, so that the trimmed data
	 * edges stay at the same absolute positions.
	 */
	public void shift(int i, int length) {
		int newStart = i * length;
		int diff = start - newStart;
		minLeft += diff;
		minRight += length - this.length - diff;
		start = newStart;
		this.length = length;
	}

	/**
	 * Takes the right margin of the following bin, measured from this bin's end, and adds its
	 * values slot by slot; a negative margin means that bin reaches beyond this one.
	 */
	public void absorb(BamBin by) {
		minRight = by.minRight;
		minRight += length + start - (by.start + by.length);
		if (minRight < 0) {
			throw new AppException("Error while resizing automatic bins");
		}
		if (values != null) {
			for (int k = 0; k < values.length; ++k) {
				values[k] += by.values[k];
			}
		}
	}

	public void writeBin(DataOutputStream dst, int index, boolean trim) throws IOException {
		dst.writeInt(start);
		if (trim) {
			dst.writeShort(minLeft);
			dst.writeShort(minRight);
		} else {
			dst.writeInt(length);
		}
		dst.writeFloat(values[index]);
	}

	public boolean matches(int start, int length) {
		return start == this.start && length == this.length;
	}

	/**
	 * Check for match when position written as Region start and end.
	 * 
	 * @param start
	 *            -- start of chromosomal region
	 * @param stop
	 *            -- inclusive end of region
	 * @return true if start and length match
	 */
	public boolean matchesRange(double start, double stop) {
		// Start is rounded to the nearest integer and the inclusive stop turns into a length:
		// start 100.0 and stop 149.0 give length 50.
		return matches((int) (start + 0.5D), (int) (1.5D + stop - start));
	}

	/**
	 * Uses half-open ranges and returns FALSE when disjoint, TRUE when the query lies wholly
	 * within this bin, and null for any other partial overlap.
	 */
	public Boolean overlaps(int start, int length) {
		int end = this.start + this.length;
		int stop = start + length;
		if (this.start >= stop || end <= start) {
			return Boolean.FALSE;
		}
		if (start >= this.start && stop <= end) {
			return Boolean.TRUE;
		}
		return null;
	}

	public void addValue(int index, float value, int blockStart, int blockEnd, short lShift, short rShift) {
		int leftMinInc = blockStart - start;
		int leftPos = leftMinInc + lShift;
		if (leftPos < minLeft) {
			minLeft = (short) leftPos;
		}
		int rightMinInc = length - blockEnd;
		int limit = rightMinInc - leftMinInc + rShift;
		if (limit < minRight) {
			minRight = (short) limit;
		}
		addToBin(index, value);
	}

	public void addToBin(int index, float value) {
		values[index] += value;
	}

	/**
	 * Trims the bin to the data seen: start 100, length 50 with margins 5 and 10 becomes start
	 * 105, length 35.
	 */
	public void collapse() {
		start += minLeft;
		length -= minLeft + minRight;
		minLeft = 0;
		minRight = 0;
	}

	/**
	 * A value is checked against length*minCount before it is divided by its track count and the
	 * bin length, and the bin passes when at least minValid values reach that threshold.
	 */
	public boolean filterBins(int[] counts, double minCount, double minValid) {
		double threshold = length * minCount;
		int resolvedCount = binCount;
		for (int i = 0; i < binCount; ++i) {
			if (values[i] < threshold) {
				--resolvedCount;
			}
			values[i] /= counts[i];
			values[i] /= length;
		}
		return resolvedCount >= minValid;
	}

	/**
	 * Merges only a bin that starts exactly at this end and whose total is within a factor of two.
	 * Values are length-weighted: lengths 100 and 50 with values 4 and 1 give 3.
	 */
	public boolean combine(BamBin b2) {
		if (b2.start - start != length) {
			return false;
		}
		double ratio = totalValue() / b2.totalValue();
		if (ratio < MIN_RATIO || ratio > MAX_RATIO) {
			return false;
		}
		int b2l = b2.getLength();
		int nl = length + b2l;
		for (int i = 0; i < binCount; ++i) {
			values[i] = (length * values[i] + b2l * b2.values[i]) / nl;
		}
		length = nl;
		return true;
	}

	private float totalValue() {
		float result = 0f;
		for (int i = 0; i < binCount; ++i) {
			result += values[i];
		}
		return result;
	}

	public Region<Double> asRegion(int track) {
		return new Value(track);
	}

	public void computeMedian(float[] work) {
		System.arraycopy(values, 0, work, 0, binCount);
		Arrays.sort(work, 0, binCount);
		int index = binCount / 2;
		values[binCount] = binCount % 2 == 0 ? (work[index - 1] + work[index]) / 2f : work[index];
	}

	/**
	 * A zero value would give negative infinity, so it is written as -10; the stored end is
	 * inclusive.
	 */
	public void writeRatio(DataOutputStream dos, int i) throws IOException {
		double ratio = values[i] / values[binCount];
		ratio = Math.log(ratio) / LOG2;
		if (ratio == Double.NEGATIVE_INFINITY) {
			ratio = -10D;
		}
		dos.writeInt(start);
		dos.writeInt(start + length - 1);
		dos.writeFloat((float) ratio);
	}

	@Override
	public int compareTo(BamBin o) {
		return start == o.start ? length - o.getLength() : start - o.start;
	}

	public int getLength() {
		return length;
	}

	public float getValue(int index) {
		return values[index];
	}

	public void setValue(int index, float value) {
		values[index] = value;
	}

	public class Value extends DoubleRegion {

		/**
		 * Constructor for read-only value at a specific index.
		 * 
		 * @param index
		 *            -- track index.
		 */
		public Value(int index) {
			super(index, BamBin.this.start, BamBin.this.start + BamBin.this.length - 1, 0D);
		}

		@Override
		public Double getValue() {
			return (double) BamBin.this.getValue(currentIndex);
		}
	};

	/**
	 * Exclusive end, unlike the inclusive end used by Value and writeRatio.
	 */
	public int getEnd() {
		return start + length;
	}

	public static void setCurrentIndex(int currentIndex) {
		BamBin.currentIndex = currentIndex;
	}


}
