/*
 * Collapses regions that share a location into one region per location, separately for each of the
 * two series. The reduce method inherited from GroupSummarizer turns each group's values into one.
 * Output keeps the order in which locations first appear.
 */
package bd.nexus.operations;

import bd.bratetix.operations.GroupSummarizer;
import app.nexus.process.ValuePair;
import cern.colt.list.DoubleArrayList;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Groups values sharing a location and reduces each group to a single value.
 */
public abstract class RegionAveraging extends GroupSummarizer implements Transform {

	@Override
	public ValuePair apply(ValuePair input) {
		return new ValuePair(averageRegions(input.first), averageRegions(input.second));
	}

	public RegionList<Double> averageRegions(RegionList<Double> regions) {
		RegionCollection result = SegmentStats.newList();
		// Insertion order is kept, so A=1, B=2, A=3 yields A from [1, 3] then B from [2];
		// duplicates need not be adjacent.
		LinkedHashMap<GenomicRange, DoubleArrayList> groups = new LinkedHashMap<>();
		for (Region region : regions) {
			DoubleArrayList values = groups.get(region.getLocation());
			if (values == null) {
				groups.put(region.getLocation(), (values = new DoubleArrayList()));
			}
			values.add((Double) region.getValue());
		}
		for (Iterator<GenomicRange> iterator = groups.keySet().iterator(); iterator.hasNext();) {
			GenomicRange p = iterator.next();
			result.add(RegionFactory.createDoubleRegion(p, reduce(groups.get(p))));
			iterator.remove();
		}
		return result.build();
	}
}
