/*
 * Tests RegionMerger's two ways of joining overlapping comparison rows on one chromosome.
 * mergeKeepLowest reduces each overlapping run to the member with the lowest p-value, keeping that
 * member's own bounds. mergeAveraged joins a whole run into one region that spans it and averages
 * its frequencies. Rows join only when they share the event and the sign of the difference.
 */
package bd.nexus.ui.comparison;

import static org.junit.Assert.assertEquals;

import bd.nexus.ui.comparison.RegionMerger.RegionValue;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.GenericRegion;
import genome.valregs.GenomicRange;
import app.util.Pair.SamePair;

import org.junit.Test;

public class RegionMergerTest {

	/**
	 * Builds a row on chromosome 0 whose frequency pair is 0.5 and 0.5 - difference, so difference
	 * 0.3 gives (0.5, 0.2); the p-value is the fourth argument of RegionValue.
	 */
	private static void add(RegionCollection<RegionValue> rows, String event, double start, double end,
			double pValue, double difference) {
		rows.add(new GenericRegion<RegionValue>(new GenomicRange(0, start, end),
				new RegionValue(event, SamePair.ofSame(0.5, 0.5 - difference), Double.NaN, pValue, 0.1, difference)));
	}

	@Test
	public void peaksModeKeepsTheLowestPValueOfEachOverlappingRun() {
		RegionCollection<RegionValue> rows = SegmentStats.newList();
		// The rows 0-100, 50-150 and 120-200 each overlap the next, so they form one run whose
		// lowest p-value, 0.01, belongs to 50-150.
		add(rows, "CN Gain", 0, 100, 0.04, 0.3);
		add(rows, "CN Gain", 50, 150, 0.01, 0.2);
		add(rows, "CN Gain", 120, 200, 0.03, 0.4);
		// a separate run further on
		add(rows, "CN Gain", 500, 600, 0.02, 0.3);
		// Two peaks come back: one for the chained run and one for the row at 500-600.
		RegionList<RegionValue> peaks = new RegionMerger().mergeKeepLowest(rows.build());
		assertEquals(2, peaks.size());
		// the chosen member keeps its own region
		assertEquals(50.0, peaks.get(0).getStart(), 0);
		assertEquals(150.0, peaks.get(0).getEnd(), 0);
		// value.start carries the kept member's p-value, 0.01.
		assertEquals(0.01, peaks.get(0).getValue().start, 0);
		assertEquals(500.0, peaks.get(1).getStart(), 0);
	}

	@Test
	public void combinedModeJoinsAWholeOverlappingRunAndAveragesItsFrequencies() {
		RegionCollection<RegionValue> rows = SegmentStats.newList();
		add(rows, "CN Gain", 0, 200, 0.04, 0.3);
		// nested in the first
		add(rows, "CN Gain", 100, 140, 0.01, 0.3);
		// 170-300 overlaps the first row's 0-200, not the nested one, yet the whole run still
		// becomes one region.
		add(rows, "CN Gain", 170, 300, 0.03, 0.3);
		RegionList<RegionValue> merged = new RegionMerger().mergeAveraged(rows.build());
		assertEquals(1, merged.size());
		assertEquals(0.0, merged.get(0).getStart(), 0);
		assertEquals(300.0, merged.get(0).getEnd(), 0);
		// All three rows have difference 0.3, so the averaged pair stays at (0.5, 0.2).
		assertEquals(0.5, merged.get(0).getValue().range.first, 1e-9);
		assertEquals(0.2, merged.get(0).getValue().range.second, 1e-9);
	}

	@Test
	public void runsDoNotJoinAcrossEventsOrSigns() {
		RegionCollection<RegionValue> rows = SegmentStats.newList();
		add(rows, "CN Gain", 0, 100, 0.04, 0.3);
		// A loss overlapping the gain, and then a gain with a negative difference: neither joins
		// its neighbours, so all three rows remain.
		add(rows, "CN Loss", 50, 150, 0.01, 0.2);
		add(rows, "CN Gain", 60, 160, 0.02, -0.2);
		RegionList<RegionValue> peaks = new RegionMerger().mergeKeepLowest(rows.build());
		assertEquals(3, peaks.size());
	}
}
