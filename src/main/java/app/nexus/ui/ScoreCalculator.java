package app.nexus.ui;

import genome.valregs.Region;
import genome.model.RegionSet;
import app.nexus.collections.MutationType;
import nexus.data.Sample;
import nexus.data.SampleResults;

public class ScoreCalculator extends CachedScoreComparator {

	private SampleResults results;
	
	public ScoreCalculator(SampleResults results) {
		this.results = results;
	}
	
	private int countRegions(RegionSet<Integer> values, Integer chr) {
		int count = 0;
		for(Region r: values) {
			if(chr != null && r.getTypeId() != chr) {
				continue;
			}
			// Only regions whose value lies in the current range are counted.
			if(!valueRange.getRange().contains(r.getValue())) {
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
		RegionSet<Integer> values = results.getSnpValues(s).getRegions(key);
		double sum = 0;
		int typeIndex = MutationType.indexOfLabel(group);
		if(typeIndex == -1) {
			// An unknown group counts all types together.
			return -countRegions(values, null);
		}
		int[] ids = MutationType.orderIdsFirst(typeIndex + 1);
		// Each later id weighs a thousandth of the one before, so it only breaks ties. For
		// example, counts 3 and 5 give 3.005.
		double factor = 1.0;
		for (int i : ids) {
			sum += factor * countRegions(values, i);
			factor *= 0.001;
		}
		return -sum;
	}

}
