/*
 * Tests the comparison of two sample groups. The first test checks the table model that turns
 * group frequency differences into rows of significant regions. The second checks the probe-level
 * group p-values. Both add samples with calls to the fixture project, wrap all samples in
 * SampleResults and build a ProfileComparison of a "Gain" group against a "None" group. The first
 * test then builds a ComparisonTableModel over a q-value statistic. The second builds a
 * ProbeComparison and also checks which samples the project's filter keeps.
 */
package bd.nexus.ui.comparison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.nexus.ProjectFixture;
import app.bratetix.data.Comparison;
import app.bratetix.data.FactorValue;
import app.bratetix.data.FactorValues;
import app.ui.BoundedDoubleModel;
import app.ui.NullTaskMonitor;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import nexus.data.CnvStates;
import nexus.data.Sample;
import nexus.data.SampleResults;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class ComparisonTableModelTest {

	@Rule
	public ProjectFixture fixture = new ProjectFixture().withProject();

	/**
	 * A FactorValues with the single factor "Group" set to value, used as one side of a
	 * Comparison.
	 */
	private static FactorValues group(String value) {
		FactorValues values = new FactorValues(new String[] { "Group" });
		values.addValue(new FactorValue("Group", value));
		return values;
	}

	@Test
	public void significantlyDifferentRegionsAreTheRows() {
		List<Sample> first = new ArrayList<Sample>(), second = new ArrayList<Sample>();
		for (int i = 0; i < 5; i++) {
			// Call rows are chromosome index, start, end and call: five samples gain chromosome 0
			// at 100-300 kb and five others lose chromosome 1 at 0-100 kb.
			first.add(fixture.addSample("gain" + i, new String[0], new int[] { 0, 100000, 300000, 1 }));
			second.add(fixture.addSample("loss" + i, new String[0], new int[] { 1, 0, 100000, -1 }));
		}
		SampleResults results = new SampleResults(fixture.project.getSamples(), null, new NullTaskMonitor());
		ProfileComparison profile = new ProfileComparison(new Comparison(group("Gain"), group("None"), 0), results, first, second, new NullTaskMonitor());
		profile.initPlot();
		// The difference threshold is kept in a variable so the test can raise it later and see
		// the rows refiltered.
		BoundedDoubleModel difference = new BoundedDoubleModel(25);
		// The p-value and difference thresholds, in the order the comparison window passes them.
		ComparisonTableModel model = new ComparisonTableModel(new QValueStatistic(profile.getPlot()),
				new BoundedDoubleModel(0.05), difference, profile.buildFilter(), false) {
			// An anonymous subclass with an empty rebuildRows; every assertion below, including
			// the row count after the threshold changes, runs against it.
			@Override
			protected void rebuildRows() {
			}
		};
		// One row for the gain region and one for the loss region.
		assertEquals(2, model.getRowCount());
		assertEquals(100000, model.getRow(0).getStart(), 0);
		assertEquals("CN Gain", model.getValueAt(0, model.getEventColumn()));
		// 100% of the first group gains here against 0% of the second, a difference of 100; the
		// loss row gives -100 the other way.
		assertEquals(100.0, (Double) model.getValueAt(0, model.findColumn(ComparisonTableModel.DIFFERENCE_COLUMN_NAME)), 1e-9);
		assertEquals("CN Loss", model.getValueAt(1, model.getEventColumn()));
		assertEquals(-100.0, (Double) model.getValueAt(1, model.findColumn(ComparisonTableModel.DIFFERENCE_COLUMN_NAME)), 1e-9);
		// Fisher's exact test of 5 of 5 against 0 of 5
		assertEquals(1 / 126.0, (Double) model.getValueAt(0, model.getPValueColumn()), 1e-12);
		assertTrue(model.isRowSignificant(0));

		// A difference no region reaches empties the table.
		difference.setValue(100.5);
		// 100.5 lies above both rows' absolute difference of 100, so both drop out.
		assertEquals(0, model.getRowCount());
	}

	/**
	 * Probes every 10 kb at the level on the first chromosome and below 0 by as much on the second,
	 * and segments, as processing leaves them.
	 */
	private static Sample processed(Sample sample, double level) throws java.io.IOException {
		RegionCollection probes = SegmentStats.newList();
		for (int chr = 0; chr < 2; chr++)
			for (int i = 0; i < 100; i++)
				probes.add(RegionFactory.createDoubleRegion(chr, i * 10000, i * 10000 + 60, (chr == 0 ? level : -level) + (i % 7) * 0.01));
		sample.writeDoubles(new RegionMap<Double>(probes.build()), "probes");
		// The same regions are stored as the segments too.
		sample.writeDoubles(new RegionMap<Double>(probes.build()), "segments");
		return sample;
	}

	@Test
	public void highGainsAndTwoCopyLossesCountInTheProbePValueAndARegionQueryTakesTheProcessedSamples() throws Exception {
		List<Sample> first = new ArrayList<Sample>(), second = new ArrayList<Sample>();
		for (int i = 0; i < 4; i++) {
			// Calls of 2 and -2: a high gain on chromosome 0 at 100-300 kb and a two-copy loss on
			// chromosome 1 at 0-300 kb.
			first.add(processed(fixture.addSample("high" + i, new String[0], new int[] { 0, 100000, 300000, 2 },
					new int[] { 1, 0, 300000, -2 }), 1.5));
			// A flat sample whose only gain, at 600-700 kb, lies away from both ranges queried
			// below.
			second.add(processed(fixture.addSample("none" + i, new String[0], new int[] { 0, 600000, 700000, 1 }), 0));
		}
		// A sample with its calls removed, which the project's filtered list must leave out.
		fixture.addSample("unprocessed", new String[0]).removeData("calls");
		SampleResults results = new SampleResults(fixture.project.getSamples(), null, new NullTaskMonitor());
		ProfileComparison profile = new ProfileComparison(new Comparison(group("Gain"), group("None"), 0), results, first, second, new NullTaskMonitor());
		ProbeComparison probes = new ProbeComparison(profile);
		// the high gains and two-copy losses of the first group against the second
		assertTrue(probes.groupPValue(CnvStates.getGainLabel(), true, new GenomicRange(0, 150000, 250000)) < 0.01);
		assertTrue(probes.groupPValue(CnvStates.getLossLabel(), true, new GenomicRange(1, 100000, 200000)) < 0.01);

		// 4 + 4 = 8 processed samples; the unprocessed one is not counted.
		assertEquals(first.size() + second.size(), fixture.project.getFilteredSamples(true).size());
		assertFalse(fixture.project.getFilteredSamples(true).contains(fixture.project.getSampleByName("unprocessed")));
	}
}
