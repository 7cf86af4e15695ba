/*
 * Settings entry labelled "Median" that creates a step shifting the first region list of a pair so
 * that its median becomes zero. The second list passes through unchanged.
 */
package bd.nexus.operations;

import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import bratetix.settings.OperationSettingsBase;
import app.nexus.process.ValuePair;
import app.util.ArrayUtils;

public class MedianCenter extends OperationSettingsBase<NormalizationStep> {

	public MedianCenter() {
		super("Median");
	}

	@Override
	public NormalizationStep createOperation() {
		return new MedianCenterStep();
	}

	/**
	 * Has no state, so every instance is equal and they share one constant hash.
	 */
	private static class MedianCenterStep implements NormalizationStep {

		@Override
		public boolean equals(Object obj) {
			return obj instanceof MedianCenterStep;
		}

		@Override
		public int hashCode() {
			return 3;
		}

		@Override
		public ValuePair apply(ValuePair pair) {
			double[] vals = SegmentStats.toValues(pair.first);
			double med = ArrayUtils.median(vals);

			RegionCollection b = SegmentStats.newListWithCapacity(pair.first.size());
			for (Region r : pair.first) {
				// E.g. values 1, 4, 9 have median 4 and become -3, 0, 5, each at its original
				// location.
				b.add(RegionFactory.createDoubleRegion(r.getLocation(),  (double) r.getValue() - med));
			}

			return new ValuePair(b.build(), pair.second);
		}
	}

}
