package bd.nexus.operations;

import app.nexus.process.ValuePair;
import app.util.Numbers;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;

/**
 * Subtracts reference values from test values where matching probe records
 * are found. Records whose difference is not finite are removed. The second
 * series is filtered by the mid-range of its reference values.
 */
public class ReferenceSubtraction {
	/**
	 * Static helpers only, so there are no instances.
	 */
	private ReferenceSubtraction() {};

	public static ValuePair subtractReference(ValuePair test, ValuePair reference) {
		// Each series gets its own lookup: the first is subtracted, the second is filtered.
		return new ValuePair(subtractValues(test.first, reference.first), filterMidRange(test.second, reference.second));
	}
	/**
	 * Test values minus the matching reference values, for one series; unmatched probes and
	 * non-finite differences are dropped.
	 */
	public static RegionList<Double> subtractReference(RegionList<Double> test, RegionList<Double> reference) {
		return subtractValues(test, reference);
	}

	/**
	 * Subtracts values stored in the reference collection from test collection.
	 *
	 * @param test   the test collection
	 * @param ref    the reference collection
	 *
	 * @return new values of the {@code test}
	 */
	private static RegionList<Double> subtractValues(final RegionList<Double> test, final RegionList<Double> ref) {
		// create a lookup over the reference
		SortedLookup<Double> lookup = new SortedLookup<>(ref);
		// for each probe in the test collection search the corresponding probe in reference collection
		// and keep the difference in their values; unmatched probes and non-finite differences are dropped
		RegionCollection result = SegmentStats.newList();
		for (Region region : test) {
			final GenomicRange p = region.getLocation();
			final Double value = lookup.find(p);
			if (value != null) {
				// For example, a test value of 1.5 and a reference value of 0.5 give 1.0. NaN or
				// infinite results are dropped.
				double diff = (Double) region.getValue() - value;
				if (Numbers.isFinite(diff)) {
					result.add(RegionFactory.createDoubleRegion(p, diff));
				}
			}
		}
		return result.build();
	}

	/**
	 * Keeps only probes whose reference value lies strictly between 0.2 and 0.8.
	 *
	 * @param test   the test collection
	 * @param ref    the reference collection
	 *
	 * @return new filtered test collection
	 */
	public static RegionList<Double> filterMidRange(final RegionList<Double> test, final RegionList<Double> ref) {
		SortedLookup<Double> lookup = new SortedLookup<>(ref);
		RegionCollection result = SegmentStats.newList();
		for (Region region : test) {
			final Double value = lookup.find(region.getLocation());
			// Both bounds are excluded. A kept region keeps its own test value, not the reference
			// value.
			if (value != null && 0.2 < value && value < 0.8) {
				result.add(region);
			}
		}
		return result.build();
	}

	/**
	 * Cursor over a sorted series that finds probe matches by forward linear search.
	 */
	private static class SortedLookup<T> {
		RegionList<T> list;
		int cursor;

		public SortedLookup(RegionList<T> list) {
			this.list = list;
			this.cursor = 0;
		}

		public T find(GenomicRange p) {
			// Skip reference entries that sort before p.
			while (cursor < list.size() && list.get(cursor).getLocation().compareTo(p) < 0) { ++cursor; }
			// The post-increment uses up the match. A second test region at the same location
			// matches only a second reference entry there.
			if (cursor < list.size() && p.equals(list.get(cursor).getLocation())) { return list.get(cursor++).getValue(); }
			else return null;
		}
	}
}
