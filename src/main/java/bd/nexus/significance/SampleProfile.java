package bd.nexus.significance;

import genome.model.RegionList;
import genome.valregs.RegionMap;
import app.util.ArrayUtils;
import app.util.DoubleList;
import app.util.IntArrayList2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * A sample profile is a piece-wise constant function from genomic coordinates (one per chromosome) to
 * a numeric value.
 */
public class SampleProfile {
	
	/**
	 * One piece-wise constant function for each chromosome.
	 */
	List<StepFunction> segments;

	/**
	 * Create a sample profile from segment profiles stored in the RegionList objects.
	 * @param values the input data
	 */
	SampleProfile(RegionList<Double> values) {
		this(new RegionMap<Double>(values));
	}
	
	SampleProfile(RegionMap<Double> map) {
		segments = new ArrayList<StepFunction>();
		// Every index up to maxChromosome gets an entry, so list position always equals chromosome
		// index.
		for (int i = 0; i <= map.maxChromosome(); i++) {
			segments.add(new StepFunction(map.regionsOf(i)));
		}
	}
	
	SampleProfile(List<StepFunction> segments) {
		// Keeps the caller's list itself; later changes to that list show through in this profile.
		this.segments = segments;
	}
	
	/**
	 * Create a sample profile from genomic coordinates.
	 * 
	 * @param positions the position arrays
	 * @param values the values for each position array
	 */
	SampleProfile(List<IntArrayList2> positions, List<DoubleList> values) {
		segments = new ArrayList<StepFunction>();
		// positions and values are paired by index, so values needs at least as many entries as
		// positions.
		for (int i = 0; i < positions.size(); i++) {
			segments.add(new StepFunction(positions.get(i), values.get(i)));
		}
	}
	
	/**
	 * Get the step function for the specified chromosome index.
	 * 
	 * @param i the chromosome index
	 */
	public StepFunction getSegment(int i) {
		// An index past the end yields a new empty function, so profiles with different chromosome
		// counts can be combined index by index.
		if (i < segments.size()) {
			return segments.get(i);
		} else {
			// return an empty profile for this chromosome
			return new StepFunction();
		}
	}
	
	/**
	 * Get the number of segments (chromosomes) in this profile.
	 */
	public int segmentCount() {
		return segments.size();
	}
	
	/**
	 * Create a new profile as the sum of the specified inputs.
	 * @param profiles the profiles to sum
	 */
	public static SampleProfile sumProfiles(List<SampleProfile> profiles) {
		// gather the position arrays
		List<IntArrayList2> positions = collectPositions(profiles);
		List<DoubleList> values = new ArrayList<DoubleList>();
		
		for (int i = 0; i < positions.size(); i++) {
			IntArrayList2 pos = positions.get(i);
			DoubleList v;
			// n breakpoints bound n-1 intervals, so there is one summed value per interval;
			// breakpoints 10, 20, 30 give two sums. An empty chromosome gets no values.
			if (pos.size() > 0) {
				v = new DoubleList(new double[pos.size() - 1]);
			} else {
				v = new DoubleList(0);
			}
			
			for (SampleProfile profile : profiles) {
				IndexedValue function = profile.getSegment(i).toFunction();
				for (int j = 0; j < pos.size() - 1; j++) {
					// Each interval is sampled at its left breakpoint. Because the union holds
					// every input's breakpoints, no input changes value inside an interval.
					double value = function.valueAt(pos.get(j)); 
					v.setValue(j, v.get(j) + value);
				}
			}
			
			values.add(v);
		}
		
		return new SampleProfile(positions, values);
	}
	
	/**
	 * Collect all the unique positions from a list of profiles.
	 * @param profiles the samples
	 * @return a list of collected positions
	 */
	public static List<IntArrayList2> collectPositions(List<SampleProfile> profiles) {
		// The chromosome count is the largest among the inputs; shorter profiles contribute empty
		// functions through getSegment.
		int len = maxLength(profiles);
		
		List<IntArrayList2> ret = new ArrayList<IntArrayList2>();
		for (int i = 0; i < len; i++) {
			// The set removes positions shared by several samples. HashSet order is arbitrary, so
			// the positions are sorted afterwards.
			HashSet<Integer> set = new HashSet<Integer>();
			for (SampleProfile profile : profiles) {
				set.addAll(profile.getSegment(i).getBreakpoints());
			}
						
			int[] positions = ArrayUtils.collectionToInts(set);
			Arrays.sort(positions);
			ret.add(new IntArrayList2(positions));
		}
		
		return ret;
	}
	
	/**
	 * Get the maximal number of segments across all given profiles.
	 * @param profiles the segmented signals
	 * @return the maximum number of segments in any sample
	 */
	public static int maxLength(List<SampleProfile> profiles) {
		int ret = 0;
		for (SampleProfile profile : profiles) {
			ret = Math.max(ret, profile.segmentCount());
		}
		
		return ret;
	}
	
	public double maxValue() {
		// Starts at negative infinity, so a profile with no chromosomes reports -Infinity
		// (minValue likewise reports +Infinity).
		double ret = Double.NEGATIVE_INFINITY;
		for (StepFunction e : segments) {
			ret = Math.max(ret, e.getMax());
		}
		
		return ret;
	}
	
	public double minValue() {
		double ret = Double.POSITIVE_INFINITY;
		for (StepFunction e : segments) {
			ret = Math.min(ret, e.getMin());
		}
		
		return ret;
	}
	
	// Sample each chromosome of this profile against the matching chromosome of the other profile.
	public double[][] sampleAgainst(SampleProfile other) {
		// Sized by this profile; chromosomes missing from the other profile come back empty from
		// getSegment.
		double[][] ret = new double[segments.size()][];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = getSegment(i).sampleAt(other.getSegment(i));
		}
		return ret;
	}
}
