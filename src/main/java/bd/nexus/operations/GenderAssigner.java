package bd.nexus.operations;

import app.util.ArrayStats;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.RegionMap;
import nexus.data.Sample;

public class GenderAssigner {
	
	/** The threshold the median chrY value must exceed for a sample to be called male */
	double threshold;
	
	public static final double SENTINEL_VALUE = -4.5;
	
	public GenderAssigner(double threshold) {
		this.threshold = threshold;
	}

	/**
	 * Samples with no regions under the exact name "chrY" are called female.
	 */
	public void apply(Sample s, RegionMap<Double> o) {
		setGender(s, isMale(o.regionsOf("chrY")) ? "male" : "female");
	}

	private boolean isMale(RegionList<Double> chrY) {
		// test for emptiness
		if (chrY == null || chrY.size() <= 0)
			return false;
		// get median value
		double median = ArrayStats.median(SegmentStats.toValues(chrY));
		// The comparison is strict, so a median equal to the threshold gives "female".
		return median > threshold;
	}

	private void setGender(Sample s, String gender) {
		s.putAttribute("Gender", gender);
	}
	/** Assigner that leaves the sample unchanged */
	public static final GenderAssigner NO_OP = new GenderAssigner(0.0) {
		@Override
		public void apply(Sample s, RegionMap<Double> o) {
		}
	};
}
