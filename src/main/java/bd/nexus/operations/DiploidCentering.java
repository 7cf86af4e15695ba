/*
 * Shifts the first value series so the median of the values found in the configured probe regions
 * becomes zero, leaving the second series unchanged; setProbes must be called before apply, which
 * iterates the probe list.
 */
package bd.nexus.operations;

import app.nexus.process.ValuePair;
import app.util.AppException;
import app.util.ArrayUtils;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;

import java.util.List;

public class DiploidCentering implements NormalizationStep {
	/* regions whose median value is used as the diploid baseline */
	private List<GenomicRange> probes;

	public void setProbes(List<GenomicRange> probes) {
		this.probes = probes;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DiploidCentering;
	}

	@Override
	public int hashCode() {
		return 9;
	}

	@Override
	public ValuePair apply(ValuePair input) {
		RegionCollection selected = SegmentStats.newList();
		for (GenomicRange p : probes) {
			selected.add(SegmentStats.find(input.first, p));
		}
		double[] ds = SegmentStats.toValues(selected.build());
		// An empty array means no probe region matched, so the median of nothing is never taken.
		if (ds.length == 0)
			throw new AppException(
					"Invalid region for diploid centering.\nNo probes were found within the region.\nPlease specify a different region.");
		double median = ArrayUtils.median(ds);
		RegionCollection centered = SegmentStats.newListWithCapacity(input.first.size());
		for (Region region : input.first) {
			// Every region of the first series is shifted, whether or not it lies in a probe
			// region; e.g. median 0.3 turns 0.7 into 0.4.
			centered.add(RegionFactory.createDoubleRegion(region.getLocation(), (Double) region.getValue() - median));
		}
		return new ValuePair(centered.build(), input.second);
	}
}
