/*
 * Scores how noisy a region series is as the variance of the differences between consecutive
 * non-NaN values. The differences are sorted first, then the extreme tails set by trimFraction are
 * dropped.
 */
package bd.nexus.operations;

import genome.model.SegmentStats;
import genome.model.RegionList;
import app.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DiffVarianceScore implements ValueTransform {

	double trimFraction;

	public DiffVarianceScore(double trimFraction) {
		this.trimFraction = trimFraction;
	}

	@Override
	public double apply(RegionList<Double> regions) {
		double[] values = SegmentStats.toValues(regions);
		List vs = new ArrayList<Double>();
		for (double v : values) {
			if (!Double.isNaN(v)) {
				vs.add(v);
			}
		}
		// With fewer than two usable values there is no difference, so the score is 1.0.
		if (vs.size() < 2) {
			return 1.0;
		}
		double[] diffs = new double[vs.size() - 1];
		for (int i=0; i < vs.size()-1; i++) {
			diffs[i] = (double) vs.get(i+1) - (double) vs.get(i);
		}

		Arrays.sort(diffs);

		// Drop the given fraction of differences, half from each end
		int trim = (int) ((diffs.length * trimFraction) / 2.0);
		// E.g. 10 differences with trimFraction 0.2 give trim 1 and end 9, keeping sorted indices
		// 1 to 8.
		int end = ((diffs.length) - trim);
		// Trimming that leaves no difference also scores 1.0.
		if (end - trim < 1) {
			return 1.0;
		}

		double[] trimmed = new double[end - trim];
		System.arraycopy(diffs, trim, trimmed, 0, trimmed.length);

        double mean = ArrayUtils.meanIgnoringNaN(trimmed);
        double totalDiffSqr = 0.0;
        for (int i=0; i < trimmed.length; i++) {
			double vdiff = trimmed[i] - mean;
            totalDiffSqr += vdiff * vdiff;
        }

        // Divides by the count, not by the count minus one.
        return totalDiffSqr / trimmed.length;
	}

	public double getTrimFraction() {
		return trimFraction;
	}
}
