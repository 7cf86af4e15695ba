/*
 * Widens genomic segments by a smoothed width taken from their start and end coordinates, padding
 * each side by half of that width. The inherited LOESS smoother is trained on segments that have
 * defined coordinates and a non-null range, optionally leaving out chromosomes named chrX or chrY.
 * The fit is then evaluated at every segment with defined coordinates. setEnabled switches that
 * exclusion on or off, and the exclusion flag takes part in equality.
 */
package bd.nexus.operations;

import genome.valregs.GenomicRange;
import bd.bratetix.operations.LoessSmoother;
import app.util.ArrayUtils;
import app.util.Pair;

/** Applies LOWESS normalization on genomic segments */
public class LowessNormalization extends LoessSmoother implements ValueProcessor {
	public static final String LOWESS_NAME = "LowessNormalization";
	public static final String SMOOTHING_NAME = "Smoothing";

	private boolean excludeSexChromosomes;
	
	public LowessNormalization() {
		// The no-argument constructor uses a smoothing span of 0.2.
		this(0.2);
	}

	public LowessNormalization(double smoothing) {
		super(smoothing);
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof LowessNormalization) {
			LowessNormalization lnObj = (LowessNormalization) other;
			return (getSmoothing() == lnObj.getSmoothing())
					&& (excludeSexChromosomes == lnObj.excludeSexChromosomes);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Only the smoothing value is hashed, so instances that differ only in the exclusion flag
		// share a hash code.
		return new Double(getSmoothing()).hashCode();
	}
	
	@Override 
	public Pair<double[], double[]> normalize(GenomicRange[] ranges, double[] starts,
			double[] ends) {
		boolean[] definedElementMask = ArrayUtils.andMasks(
			   ArrayUtils.nonNaNMask(starts),
			   ArrayUtils.nonNaNMask(ends));
		
		boolean[] validElementMask = ArrayUtils.andMasks(
				definedElementMask, buildValidMask(ranges));

		// The fit is trained on valid elements and evaluated at defined ones, then expanded to
		// full length with NaN at positions whose start or end was NaN.
		double[] regionWidths = ArrayUtils.maskDoubles(smoothSorted(
				ArrayUtils.selectDoubles(starts, validElementMask),
				ArrayUtils.selectDoubles(ends, validElementMask),
				ArrayUtils.selectDoubles(starts, definedElementMask),
				ArrayUtils.selectDoubles(ends, definedElementMask), getSmoothing()),
				definedElementMask, Double.NaN);

		double[] donorStarts = new double[starts.length];
		double[] donorEnds = new double[starts.length];
		for (int i=0; i < starts.length; ++i) {
			// For example, start 100, end 200 and width 20 give 90 and 210; a NaN width gives NaN
			// bounds.
			donorStarts[i] = starts[i] - regionWidths[i] / 2;
			donorEnds[i] = ends[i] + regionWidths[i] / 2;
		}
		
		return new Pair<>(donorStarts, donorEnds);
	}
	
	private boolean[] buildValidMask(GenomicRange[] ranges) {
		boolean[] validElementMask = new boolean[ranges.length];
		for (int i=0; i < ranges.length; ++i) {
			// Null ranges stay false and so never take part in the fit.
			if (ranges[i] != null) {
				if (excludeSexChromosomes) {
					String chrName = ranges[i].getChromosomeName();
					// The comparison ignores case, so "ChrX" is excluded as well, while a bare "X"
					// is not.
					if (chrName.equalsIgnoreCase("chrX")
							|| chrName.equalsIgnoreCase("chrY")) {
						continue;
					}
				}
				validElementMask[i] = true;
			}
		}
		return validElementMask;
	}

	@Override
	public void setEnabled(boolean chkExcludeSexChromosomes) {
		excludeSexChromosomes = chkExcludeSexChromosomes;
	}
}
