/*
 * Builds FilterOptions from filter XML and runs applyFilter over small region lists, checking what
 * each active filter removes from calls, allelic calls, mutations and expression. Further tests
 * cover saving and rereading a filter file, copying, a length filter with no value, and the panel
 * that shows and commits the filters. Region rows read chromosome, start, end, value, where a
 * positive call value is a gain and a negative one a loss.
 */
package nexus.ui.options;

import static app.nexus.ProjectFixture.regions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.util.XmlUtils;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.ExpressionValue;
import genome.valregs.RegionFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FilterOptionsTest {

	/** Reads the active filters the way the filter file gives them: name, kind and value. */
	private static FilterOptions withFilters(String[]... filters) {
		Document doc = XmlUtils.createDocument("filters");
		// The Filter elements go under an element that is never appended to the document; readXml
		// is handed that element directly.
		Element root = doc.createElement("Filters");
		for (String[] f : filters) {
			Element e = doc.createElement("Filter");
			e.setAttribute(FilterOptions.ATTR_NAME, f[0]);
			// A one-element array gives a filter with no value attribute, which the length filters
			// reject when applied.
			if (f.length > 1) e.setAttribute(FilterOptions.ATTR_VALUE, f[1]);
			root.appendChild(e);
		}
		FilterOptions options = new FilterOptions();
		options.readXml(root);
		return options;
	}

	private static FilterOptions.FilterResult result(RegionList<Integer> calls, RegionList<Integer> allelic,
			RegionList<Integer> mutations, RegionList<ExpressionValue> expression) {
		// The first and last FilterResult arguments are passed as null; the tests check only the
		// four region lists.
		return new FilterOptions.FilterResult(null, calls, allelic, mutations, expression, null);
	}

	@Test
	public void activeFiltersRemoveTheirCallsOfEachKind() {
		FilterOptions options = withFilters(
				new String[] { FilterOptions.REMOVE_ONE_COPY_GAINS },
				new String[] { FilterOptions.REMOVE_LOSSES_SMALLER_KB, "1.5" },
				new String[] { FilterOptions.REMOVE_ALL_LOH_CALLS },
				new String[] { FilterOptions.REMOVE_INSERTIONS },
				new String[] { "No such filter" });
		// Five names were given, but the unknown one is dropped, leaving four active filters.
		assertEquals(4, options.getActiveFilters().size());

		FilterOptions.FilterResult filtered = options.applyFilter(result(
				regions(new int[] { 1, 0, 5000, 1 },    // one copy gain: removed
						new int[] { 1, 6000, 8000, 2 },   // high copy gain: kept
						new int[] { 2, 0, 1000, -1 },     // loss of 1000 bases < 1.5 Kb: removed
						new int[] { 2, 2000, 3500, -1 }), // exactly 1.5 Kb: kept
				regions(new int[] { 1, 0, 100, 1 }, new int[] { 1, 200, 300, 3 }),
				regions(new int[] { 1, 10, 11, 2 }, new int[] { 1, 20, 21, 1 }),
				null));

		// Of four calls, the one-copy gain and the 1000-base loss go. The value-2 gain and the
		// loss of exactly 1500 bases stay, so the size cut-off is strict.
		assertEquals(2, filtered.calls.size());
		assertEquals(Integer.valueOf(2), filtered.calls.get(0).getValue());
		assertEquals(2000, filtered.calls.get(1).getStart(), 0);
		// Removing all LOH calls takes the allelic call valued 1 and keeps the one valued 3; the
		// insertions filter likewise takes the mutation valued 2.
		assertEquals(1, filtered.allelic.size());
		assertEquals(Integer.valueOf(3), filtered.allelic.get(0).getValue());
		assertEquals(1, filtered.mutations.size());
		assertEquals(Integer.valueOf(1), filtered.mutations.get(0).getValue());
		// A null expression list passes through as null rather than becoming empty.
		assertEquals(null, filtered.expression);
	}

	@Test
	public void expressionIsCutByFoldChangePValueAndTheCopyNumberDirection() {
		RegionCollection<ExpressionValue> expression = SegmentStats.newList();
		expression.add(RegionFactory.createRegion(1, 0, 100, new ExpressionValue(0.75f, 0.01f)));  // inside (1/2, 2)
		expression.add(RegionFactory.createRegion(1, 200, 300, new ExpressionValue(2f, 0.01f)));    // on the cut-off: kept
		expression.add(RegionFactory.createRegion(1, 400, 500, new ExpressionValue(0.25f, 0.2f)));  // p above 0.05
		expression.add(RegionFactory.createRegion(2, 0, 100, new ExpressionValue(4f, 0.01f)));
		FilterOptions.FilterResult source = result(regions(), regions(), regions(), expression.build());

		// With cut-off 2 a fold is kept at 2 or above, or at 1/2 or below, if p is at most 0.05.
		// 0.75 goes, 2 stays, 0.25 goes on p 0.2 and 4 stays, leaving starts 200 and 0.
		RegionList<ExpressionValue> kept = withFilters(
				new String[] { FilterOptions.FOLD_CHANGE_CUT_OFF, "2" },
				new String[] { FilterOptions.P_VALUE_CUT_OFF, "0.05" }).applyFilter(source).expression;
		assertEquals(2, kept.size());
		assertEquals(200, kept.get(0).getStart(), 0);

		// The call of the same range decides: a gain needs a fold above 1 (so 0.75 goes), a loss one
		// below 1; expression with no such call stays.
		FilterOptions.FilterResult withCalls = result(
				regions(new int[] { 1, 0, 100, 1 }, new int[] { 1, 400, 500, -1 }), regions(), regions(), expression.build());
		// The gain at 1:0-100 drops fold 0.75, while the loss at 1:400-500 keeps fold 0.25.
		// 1:200-300 and chromosome 2 have no call and stay, so three remain with the first at 200.
		kept = withFilters(new String[] { FilterOptions.REMOVE_GENE_EXPRESSION }).applyFilter(withCalls).expression;
		assertEquals(3, kept.size());
		assertEquals(200, kept.get(0).getStart(), 0);
	}

	@Test
	public void lohInsideALossIsCutAway() {
		FilterOptions.FilterResult filtered = withFilters(new String[] { FilterOptions.REMOVE_LOH_CN_LOSS })
				.applyFilter(result(regions(new int[] { 1, 100, 200, -1 }),
						regions(new int[] { 1, 0, 300, 1 }, new int[] { 1, 400, 500, 3 }), regions(), null));
		RegionList<Integer> allelic = filtered.allelic;
		// The allelic call 0-300 overlaps the loss 100-200 and is split into 0-100 and a piece
		// from 200. The call at 400-500 lies outside and stays whole as the third entry.
		assertEquals(3, allelic.size());
		assertEquals(0, allelic.get(0).getStart(), 0);
		assertEquals(100, allelic.get(0).getEnd(), 0);
		assertEquals(200, allelic.get(1).getStart(), 0);
		assertEquals(Integer.valueOf(3), allelic.get(2).getValue());
	}

	@Test
	public void sexChromosomeAndNotAllelicGainFilters() {
		FilterOptions.FilterResult filtered = withFilters(
				new String[] { FilterOptions.REMOVE_CN_SEX_CHROMOSOMES },
				new String[] { FilterOptions.REMOVE_GAINS_NOT_ALLELIC })
				.applyFilter(result(
						regions(new int[] { 1, 0, 100, 1 },    // midpoint 50 inside the allelic call: kept
								new int[] { 1, 300, 400, 1 },   // no allelic call: removed
								new int[] { 1, 500, 600, -1 },  // a loss: kept
								new int[] { 23, 0, 100, -1 }),  // sex chromosome: removed
						regions(new int[] { 1, 0, 60, 3 }), regions(), null));
		// Two calls remain, the gain at 0-100 and the loss at 500, so the second kept call starts
		// at 500.
		assertEquals(2, filtered.calls.size());
		assertEquals(500, filtered.calls.get(1).getStart(), 0);
	}

	@Test
	public void filtersSurviveTheFilterFileAndCopies() throws Exception {
		FilterOptions options = withFilters(
				new String[] { FilterOptions.REMOVE_GAINS_LARGER_KB, "10" },
				new String[] { FilterOptions.REMOVE_HOMOZYGOUS });
		File file = File.createTempFile("filters", ".xml");
		try {
			// Saving and rereading must keep each filter's value as text, so describeValue gives
			// back "10" unchanged.
			options.saveFilters(file);
			FilterOptions read = new FilterOptions();
			read.readFilterFile(file);
			assertEquals(2, read.getActiveFilters().size());
			assertEquals("10", read.getActiveFilters().get(FilterOptions.REMOVE_GAINS_LARGER_KB).describeValue());
			// Together the two filters count as a gain filter and a loss filter, but not as an
			// allelic one.
			assertTrue(read.hasGainFilter() && read.hasLossFilter());
			assertFalse(read.hasAllelicFilter());

			FilterOptions copy = read.copyFilters();
			assertEquals("10", copy.getActiveFilters().get(FilterOptions.REMOVE_GAINS_LARGER_KB).describeValue());
			// Clearing the copy's filters leaves the original with its own, so copyFilters does
			// not share the active-filter map.
			copy.getActiveFilters().clear();
			assertTrue(read.hasAnyFilter());
		} finally {
			Files.deleteIfExists(file.toPath());
		}
	}

	/**
	 * Applying a length filter that has no value throws NumberFormatException, so the whole pass
	 * fails rather than skipping that filter.
	 */
	@Test(expected = NumberFormatException.class)
	public void aLengthFilterWithoutAValueFailsThePass() {
		withFilters(new String[] { FilterOptions.REMOVE_GAINS_SMALLER_KB })
				.applyFilter(result(regions(new int[] { 1, 0, 100, 1 }), regions(), regions(), null));
	}

	@Test
	public void theFilterPanelShowsTheActiveFiltersAndCommitsWhatIsChecked() {
		FilterOptions options = withFilters(
				new String[] { FilterOptions.REMOVE_GAINS_SMALLER_KB, "20" },
				new String[] { FilterOptions.REMOVE_ALL_AI_CALLS });
		FilterOptionsPanel panel = new FilterOptionsPanel(options, false, true, true, false, false, true);
		// The panel starts with the two active filters checked, so committing them through
		// isActive keeps both and the value 20.
		assertTrue(panel.isActive());
		assertEquals(2, options.getActiveFilters().size());
		assertEquals("20", options.getActiveFilters().get(FilterOptions.REMOVE_GAINS_SMALLER_KB).describeValue());

		// onReset empties the options at once, and a following isActive commits the unchecked
		// panel without bringing the filters back.
		panel.onReset();
		assertFalse(options.hasAnyFilter());
		assertTrue(panel.isActive());
		assertFalse(options.hasAnyFilter());
	}
}
