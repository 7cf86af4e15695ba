/*
 * Background correction per grid location. Consecutive spots that share plate name, row and column
 * form a group, and the group's background values are summarized by mean, median or mode. That
 * single level is subtracted from the intensity of every spot in the group. setSpots must supply
 * the layout before correct is called, and the spot array is read in step with the intensity and
 * background arrays.
 */
package bd.bratetix.operations;

import app.math.MatrixUtils;
import app.util.AppException;
import app.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class SubgridCorrection implements Corrector {

	public static final String MEAN = "Mean", MEDIAN = "Median", MODE = "Mode";
	
	private Spot[] spots;
	private String method;
	
	public SubgridCorrection(String method) {
		this.method = method;
	}

	/**
	 * All instances compare equal whatever their method or spots, with a fixed hash to match.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof SubgridCorrection;
	}
	
	@Override
	public int hashCode() {
		return -3;
	}
	
	public void setSpots(Spot[] spots) {
		this.spots = spots;
	}
	
	@Override
	public double[] correct(double[] intensity, double[] background) {
		if (spots == null || spots.length == 0) {
			throw new AppException("Grid information must be specified\nto perform Subgrid background correction");
		}
		List<Double> cache = new ArrayList<Double>();
		List<Double> values = new ArrayList<Double>(); 
		List<IndexGroup> allIndices = new ArrayList<IndexGroup>();
		IndexGroup indices = new IndexGroup();
		// The last spot of each run of equal positions, or the final spot overall, closes the
		// current group, and the group's background summary is cached at the same list position as
		// the group.
		for (int i = 0; i < spots.length; i++) {
			Spot curr = spots[i];
			Spot next = null;
			// The final spot is added here because it has no next spot; the closing branch below
			// then skips adding it again.
			if (i == spots.length - 1) {
				values.add(background[i]);
				indices.add(i);
			} else {
				next = spots[i + 1];
			}
			if (next == null || !curr.plateName.equals(next.plateName) || curr.row != next.row || curr.column != next.column) {
				if (next != null) {
					values.add(background[i]);
					indices.add(i);
				}
				cache.add(summarize(values));
				// values is reused, so it is cleared after its summary is cached, while indices
				// gets a fresh group because the old one stays in allIndices.
				values.clear();
				allIndices.add(indices);
				indices = new IndexGroup();
			} else {
				values.add(background[i]);
				indices.add(i);
			}
		}

		double[] corrections = new double[spots.length]; 
		// Groups hold consecutive indices in order, so index runs 0..n−1 in step with
		// group.get(j). For example, groups [0,1] and [2] give corrections 0 and 1 using cache
		// entry 0, and correction 2 using cache entry 1.
		for (int i = 0, index = 0; i < allIndices.size(); i++) {
			IndexGroup group = allIndices.get(i);
			for (int j = 0; j < group.size(); j++) {
				corrections[index++] = intensity[group.get(j)] - cache.get(i);
			}
		}
		return corrections;
	}
	
	private double summarize(List<Double> values) {
		if (MEAN.equals(method)) {
			return MatrixUtils.mean(ListUtils.toDoubles(values));
		} else if (MEDIAN.equals(method)) {
			return MatrixUtils.median(ListUtils.toDoubles(values));
		} else { // any other method falls back to the mode
			return MatrixUtils.mode(ListUtils.toDoubles(values));
		}
	}
	
	/**
	 * Holds the spot indices of one group.
	 */
	private class IndexGroup {
		
		private List<Integer> indices;
		
		IndexGroup() {
			indices = new ArrayList<Integer>();
		}
		
		void add(int i) {
			indices.add(i);
		}
		
		int size() {
			return indices.size();
		}
		
		int get(int i) {
			return indices.get(i);
		}
		
	}
	
}
