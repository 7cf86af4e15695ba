/*
 * Tests GenomeRegionFilter, which loads track regions with fromRegions and then cuts those tracks
 * out of other regions with filterRegions. Each input row is chromosome, start, end and value. The
 * expected results are traced below: pieces outside the tracks stay with their value, zero-valued
 * regions are dropped, and chromosomes without tracks pass through.
 */
package bd.nexus.ui.options.filter;

import static org.junit.Assert.assertEquals;

import app.nexus.ProjectFixture;
import genome.model.RegionList;
import genome.valregs.Region;
import genome.valregs.RegionMap;

import org.junit.Test;

public class GenomeRegionFilterTest {

	/**
	 * Wraps the fixture's regions, built from rows of chromosome, start, end and value, in a
	 * RegionMap.
	 */
	private static RegionMap<Integer> regions(int[]... rows) {
		return new RegionMap<Integer>(ProjectFixture.regions(rows));
	}

	@Test
	public void tracksAreCutOutOfTheRegions() {
		GenomeRegionFilter filter = new GenomeRegionFilter();
		// The two tracks overlap, covering [10,25] together.
		filter.fromRegions(regions(new int[] { 1, 10, 20, 7 }, new int[] { 1, 15, 25, 7 }));

		// [5,30] minus [10,25] gives [5,10] and [25,30] with value 2; [40,50] has value 0 and
		// goes; the chromosome 2 region stays whole.
		RegionList<Integer> kept = filter.filterRegions(regions(
				new int[] { 1, 5, 30, 2 }, new int[] { 1, 40, 50, 0 }, new int[] { 2, 5, 30, 3 }));

		// [5,30] loses [10,25]; the zero-valued region goes; chromosome 2 has no track.
		assertEquals(3, kept.size());
		assertEquals(5, kept.get(0).getStart(), 0);
		assertEquals(10, kept.get(0).getEnd(), 0);
		assertEquals(25, kept.get(1).getStart(), 0);
		assertEquals(30, kept.get(1).getEnd(), 0);
		assertEquals(Integer.valueOf(2), kept.get(1).getValue());
		assertEquals(2, kept.get(2).getChromosome());
	}

	@Test
	public void aRegionInsideATrackIsDropped() {
		GenomeRegionFilter filter = new GenomeRegionFilter();
		filter.fromRegions(regions(new int[] { 3, 100, 200, 1 }));
		// [120,150] lies wholly inside the track [100,200], so nothing remains of it.
		assertEquals(0, filter.filterRegions(regions(new int[] { 3, 120, 150, 1 })).size());
	}

	@Test
	public void aRegionInsideALongerOneIsCutAsAlone() {
		GenomeRegionFilter filter = new GenomeRegionFilter();
		// Tracks at [10,20] and [40,50], with [44,48] inside the latter.
		filter.fromRegions(regions(new int[] { 1, 10, 20, 7 }, new int[] { 1, 40, 50, 7 }, new int[] { 1, 44, 48, 7 }));

		StringBuilder kept = new StringBuilder();
		for (Region<Integer> r : filter.filterRegions(regions(new int[] { 1, 5, 60, 2 }, new int[] { 1, 38, 55, 2 })))
			kept.append(' ').append((int) r.getStart()).append('-').append((int) r.getEnd());

		// The tracks cover [10,20] and all of [40,50]; [38,55], inside [5,60], is cut as well.
		assertEquals(" 5-10 20-40 38-40 50-55 50-60", kept.toString());
	}
}
