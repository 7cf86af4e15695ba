/*
 * Removes trends from signal values using correction vectors loaded from a file. A region is kept
 * only when its value is finite and a correction vector with all-finite entries covers its range;
 * every other region is dropped from the output. Each vector column is then used in turn as the x
 * variable for a LOESS fit with the configured span fraction, and the fitted trend is subtracted
 * from the values. Equality and hashing depend on the correction file and the fraction.
 */
package bd.nexus.operations;

import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import bd.bratetix.operations.LoessSmoother;
import app.nexus.process.ValuePair;
import app.util.ArrayUtils;
import app.util.IntArrayList2;
import app.util.Numbers;
import app.util.Sorting;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalFitNormalization extends FileBasedCorrection {
	private double fraction;
	
	public LocalFitNormalization(File p_correctionFile, double p_fraction) {
		super(p_correctionFile);
		fraction = p_fraction;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof LocalFitNormalization) {
			LocalFitNormalization lfObj = (LocalFitNormalization) obj;
			return (Numbers.equalsNullSafe(file, lfObj.file)
					&& (fraction == lfObj.fraction));
		}	
		return false;
	}
	
	@Override
	public int hashCode() {
		// Casting the raw bits of the fraction to int keeps only their low 32 bits before they are
		// XORed with the file's hash.
		return file.hashCode() ^ (int)Double.doubleToRawLongBits(fraction);
	}
	
	@Override
	public ValuePair normalize(ValuePair input) {
		RegionList regions = loadCorrections();
		CorrectionCursor cursor = new CorrectionCursor(regions);

		List<Integer> indices = new IntArrayList2();
		List<float[]> correctionSet = new ArrayList<float[]>();
		for (int i=0; i < input.first.size(); ++i) {
			Region<Double> region = input.first.get(i);
			// A null vector means that no correction covers this range, so the region is dropped.
			float[] correctionVector = cursor.lookup(region.getRange());
			if (correctionVector != null && allFinite(correctionVector)
					&& Numbers.isFinite(region.getValue())) {
				indices.add(i);
				correctionSet.add(correctionVector);
			}
		}

		// The values are packed into an array aligned with indices, so position i refers to input
		// region indices.get(i).
		double[] sampleValues = new double[indices.size()];
		for (int i=0; i < sampleValues.length; ++i) {
			sampleValues[i] = input.first.get(indices.get(i)).getValue();
		}

		// Each correction column is fitted and removed from the values in turn
		double[] correctionSlice = new double[indices.size()];
		// The column count comes from the first kept vector. Each pass works on the residuals of
		// the previous one, so later columns are fitted to whatever the earlier columns left
		// behind.
		for (int i=0; i < correctionSet.get(0).length; ++i) {
			extractColumn(correctionSet, i, correctionSlice);
			smoothSeries(sampleValues, correctionSlice);
		}
		
		RegionCollection<Double> normalizedRegions = SegmentStats.newList();
		for (int i=0; i < indices.size(); ++i) {
			normalizedRegions.add(RegionFactory.createDoubleRegion(
					input.first.get(indices.get(i)).getRange(), sampleValues[i]));
		}
		
		// Only the values are changed; the second element of the input pair is passed through
		// unchanged.
		return new ValuePair(normalizedRegions.build(), input.second);
	}

	/** Subtracts from the values their smoothed trend against sampleX, in place */
	private void smoothSeries(double[] sampleValues, double[] sampleX) {
		// The pairs are put in ascending x order before smoothing, and the residuals are then
		// written back to their original positions.
		int[] indices = Sorting.argsort(sampleX);
		double[] sortedInd = ArrayUtils.takeDoubles(sampleX, indices);
		double[] sortedCNV = ArrayUtils.takeDoubles(sampleValues, indices);
		double[] smoothedValues = LoessSmoother.smoothAt(sortedInd, sortedCNV, sortedInd, fraction);

		ArrayUtils.subtractInPlace(sortedCNV, smoothedValues);
		restoreOrder(sortedCNV, indices, sampleValues);
	}

	private static void restoreOrder(double[] sortedArray, int[] indices,
			double[] outputArray) {
		for (int i = 0; i < indices.length; i++) {
			// This scatters values back through the sort permutation; for example, with indices
			// [2,0,1], sorted element 0 goes to output position 2.
			outputArray[indices[i]] = sortedArray[i];
		}
	}

	private void extractColumn(List<float[]> matrix, int column, double[] output) {
		for (int row = 0; row < output.length; ++row) {
			output[row] = matrix.get(row)[column];
		}
	}
	
	private static boolean allFinite(float[] fvec) {
		for (float f: fvec) {
			// A single NaN or infinite entry rejects the whole vector.
			if (!Numbers.isFinite(f))
				return false;
		}
		return true;
	}
}
