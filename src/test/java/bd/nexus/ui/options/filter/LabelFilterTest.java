/*
 * Tests LabelFilter.intersect, which keeps a call of the target value only where it lies wholly
 * inside a labeled segment whose label matches, keeps calls of other non-zero values, and drops
 * zero-valued calls. Rows are chromosome, start, end and value, and the value of a labeled segment
 * is its label.
 */
package bd.nexus.ui.options.filter;

import static org.junit.Assert.assertEquals;

import app.nexus.ProjectFixture;
import genome.model.RegionList;
import genome.valregs.RegionMap;

import org.junit.Test;

public class LabelFilterTest {

	private static RegionMap<Integer> regions(int[]... rows) {
		return new RegionMap<Integer>(ProjectFixture.regions(rows));
	}

	@Test
	public void targetRegionsStayOnlyInsideLabeledSegments() {
		// Both labeled segments carry the label 2 on chromosome 1.
		RegionMap<Integer> labeled = regions(new int[] { 1, 0, 100, 2 }, new int[] { 1, 140, 155, 2 });
		RegionMap<Integer> calls = regions(
				new int[] { 1, 10, 20, 1 },     // target, inside [0,100]: kept
				new int[] { 1, 150, 160, 1 },   // target, only partly inside [140,155]: dropped
				new int[] { 1, 200, 210, 3 },   // not the target: kept
				new int[] { 1, 220, 230, 0 },   // value 0: dropped
				new int[] { 2, 10, 20, 1 });    // no labeled segments on chromosome 2: dropped

		// The last argument, 1, is the target value; the two kept calls are [10,20] and the
		// value-3 call.
		RegionList<Integer> kept = LabelFilter.intersect(labeled, LabelFilter.ANY_LABEL, calls, 1).allRegions();
		assertEquals(2, kept.size());
		assertEquals(10, kept.get(0).getStart(), 0);
		assertEquals(Integer.valueOf(3), kept.get(1).getValue());
	}

	@Test
	public void aLabelMustMatchUnlessAnyLabelIsAsked() {
		RegionMap<Integer> labeled = regions(new int[] { 1, 0, 100, 2 });
		RegionMap<Integer> calls = regions(new int[] { 1, 10, 20, 1 });
		// Label 5 matches neither segment, so the target call goes; label 2 matches, so it stays.
		assertEquals(0, LabelFilter.intersect(labeled, 5, calls, 1).allRegions().size());
		assertEquals(1, LabelFilter.intersect(labeled, 2, calls, 1).allRegions().size());
	}
}
