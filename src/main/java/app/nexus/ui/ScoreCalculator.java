/*
 * Scores a sample by counting its SNP regions for the inherited key that lie within the current
 * value range. It returns the negated count, so more regions give a lower score. When the
 * inherited group names a mutation type, the counts for each type id are weighted 1, 0.001,
 * 0.000001 and so on, in the order given by orderIdsFirst.
 */
package app.nexus.ui;

import genome.valregs.Region;
import genome.model.RegionList;
import app.nexus.collections.MutationType;
import nexus.data.Sample;
import nexus.data.SampleResults;

public class ScoreCalculator extends CachedScoreComparator {

	private SampleResults results;
	
	public ScoreCalculator(SampleResults results) {
		this.results = results;
	}
	
	private int countRegions(RegionList<Integer> values, Integer chr) {
		int count = 0;
		for(Region<Integer> r: values) {
			// A null chr counts regions with any value.
			if(chr != null && !chr.equals(r.getValue())) {
				continue;
			}
			// Only regions lying in the current range are counted.
			if(!valueRange.getRange().contains(r.getRange())) {
				continue;
			}
			++count;
		}
		return count;
	}
	
	@Override
	protected double computeScore(Sample s) {
		if (key == null) {
			return 0;
		}
		RegionList<Integer> values = results.getSnpValues(s).regionsOf(key);
		double sum = 0;
		int typeIndex = MutationType.indexOfLabel(group);
		// If group matches no mutation type, the plain total for all types is used.
		if(typeIndex == -1) {
			return -countRegions(values, null);
		}
		// For example, with counts 3 and 5, the sum is 3 + 0.005 = 3.005 and the score is -3.005;
		// later ids only break ties while the counts stay below 1000.
		int[] ids = MutationType.orderIdsFirst(typeIndex + 1);
		double factor = 1.0;
		for (int i : ids) {
			sum += factor * countRegions(values, i);
			factor *= 0.001;
		}
		return -sum;
	}

}
