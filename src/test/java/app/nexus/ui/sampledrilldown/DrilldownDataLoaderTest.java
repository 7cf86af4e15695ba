/*
 * These tests add samples to the fixture's project, write probe, SNP, segment or zygosity records
 * into them, and load them with DrilldownDataLoader.load. They then assert on the SampleData, or
 * on a table model or panel built from it. Some tests call configure with a cloned set of display
 * options before checking the human build or scores. Two tests switch the current project to an
 * hg19 project before adding the sample. The last test checks the vertical range that a drill-down
 * plot maps onto its height.
 */
package app.nexus.ui.sampledrilldown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.nexus.ProjectFixture;
import app.ui.ConsoleDialogs;
import app.ui.BoundedDoubleModel;
import genome.io.RegionMapper;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.ArrayValue;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import bd.nexus.ui.options.DisplayOptions;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.data.SampleData;
import nexus.ui.options.OptionsManager;
import chart.ui.continuous.DiagramPanel;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;

public class DrilldownDataLoaderTest {

	@Rule
	public ProjectFixture fixture = new ProjectFixture().withProject();

	@Test
	public void aCopyNumberSampleOpensWithoutAllelicEvents() throws Exception {
		Sample sample = fixture.addSample("a", new String[0], new int[] { 0, 100000, 300000, 1 });
		RegionCollection<ArrayValue> probes = SegmentStats.newList();
		// There are twenty probes, one every 50000 from 0 to 950000, each one base wide. The four
		// probes at 100000, 150000, 200000 and 250000 get 0.5, and the rest get 0.
		for (int p = 0; p < 1000000; p += 50000) {
			probes.add(RegionFactory.createRegion(0, p, p + 1, new ArrayValue(p >= 100000 && p < 300000 ? 0.5 : 0, 0)));
		}
		sample.writeCalls(new RegionMap<ArrayValue>(probes.build()), "probes");

		SampleData data = new DrilldownDataLoader().load(fixture.project.getOrganism(), sample);
		assertEquals(1, data.forIndices.allRegions().size());
		// No zygosity calls: no allelic card, but the summary still builds both grids.
		assertFalse(data.hasFilteredPositions());
		// No assertion follows: the test passes if the panel builds without throwing, with bounds
		// -1 and 1 and a null last argument.
		new SummaryPanel(data, new BoundedDoubleModel(-1.0), new BoundedDoubleModel(1.0), null);
	}

	@Test
	public void aSampleWithCallsAloneOpensWithItsCalls() throws Exception {
		// as a copy-number file imports: calls, and no probes or segments to plot
		Sample sample = fixture.addSample("a", new String[0], new int[] { 0, 100000, 300000, 1 });

		// Nothing else is written for this sample, so the primary layer checked below stays null.
		SampleData data = new DrilldownDataLoader().load(fixture.project.getOrganism(), sample);
		assertEquals(1, data.forIndices.allRegions().size());
		assertNull(data.getPanelState().getPrimaryLayer());
	}

	@Test
	public void aSampleOfTheHumanBuildShownInCopyNumbersIsHuman() throws Exception {
		// A new project in a subfolder of the fixture is made current, so the sample added next
		// goes into it rather than the fixture's default project.
		fixture.project = new Project(new File(fixture.folder, "human").getPath(), "Human", "hg19");
		Project.setCurrent(fixture.project, null);
		Sample sample = fixture.addSample("a", new String[0], new int[] { 0, 100000, 300000, 1 });
		RegionCollection<Double> segments = SegmentStats.newList();
		segments.add(RegionFactory.createDoubleRegion(0, 100000, 300000, 0.5));
		sample.writeDoubles(new RegionMap<Double>(segments.build()), "segments");
		SampleData data = new DrilldownDataLoader().load(fixture.project.getOrganism(), sample);

		// The shared options are cloned, so turning probe values on changes only the copy handed
		// to configure.
		DisplayOptions options = OptionsManager.getInstance().getDataOptions().clone();
		options.setProbeValuesCn(true);
		data.configure(options);
		assertTrue(data.isHuman());
	}

	@Test
	public void aHumanSampleWithProbesAndNoSegmentsShowsItsProbesInCopyNumbers() throws Exception {
		fixture.project = new Project(new File(fixture.folder, "human").getPath(), "Human", "hg19");
		Project.setCurrent(fixture.project, null);
		Sample sample = fixture.addSample("a", new String[0], new int[] { 0, 100000, 300000, 1 });
		RegionCollection<ArrayValue> probes = SegmentStats.newList();
		// A single probe at 200000 on index 0, which gives row 0 of the primary layer one start.
		probes.add(RegionFactory.createRegion(0, 200000, 200001, new ArrayValue(0.5, 0)));
		sample.writeCalls(new RegionMap<ArrayValue>(probes.build()), "probes");
		SampleData data = new DrilldownDataLoader().load(fixture.project.getOrganism(), sample);

		DisplayOptions options = OptionsManager.getInstance().getDataOptions().clone();
		options.setProbeValuesCn(true);
		data.configure(options);
		assertFalse(data.hasScores());
		assertEquals(1, data.getPanelState().getPrimaryLayer().getStartsRow(0).length);
	}

	@Test
	public void theProfileDrawsEachProbeAtItsStart() throws Exception {
		Sample sample = fixture.addSample("a", new String[0], new int[] { 0, 100000, 300000, 1 });
		RegionCollection<ArrayValue> probes = SegmentStats.newList();
		// Both probes are on index 1, 500000 apart. The expected starts are their starts, and the
		// expected weights are the first component of each ArrayValue.
		probes.add(RegionFactory.createRegion(1, 200000, 200001, new ArrayValue(0.5, 0)));
		probes.add(RegionFactory.createRegion(1, 700000, 700001, new ArrayValue(0, 0)));
		sample.writeCalls(new RegionMap<ArrayValue>(probes.build()), "probes");

		// a smoothing window of 200 kb keeps the two probes apart
		OptionsManager.getInstance().getDataOptions().getSmoothing().setValue(0.2);
		SampleData data = new DrilldownDataLoader().load(fixture.project.getOrganism(), sample);
		assertArrayEquals(new int[] { 200000, 700000 }, data.getPanelState().getPrimaryLayer().getStartsRow(1));
		assertArrayEquals(new float[] { 0.5f, 0 }, data.getPanelState().getPrimaryLayer().getWeightsRow(1), 1e-6f);
	}

	@Test
	public void removingACallKeepsTheProbeCountsOfTheOthers() throws Exception {
		new ConsoleDialogs(false);
		// Two calls, the second from 500000 to 900000 with value -1; the zygosity, probe and SNP
		// records add data around them.
		Sample sample = fixture.addSample("a", new String[0], new int[] { 0, 100000, 300000, 1 }, new int[] { 0, 500000, 900000, -1 });
		sample.saveRecords("zygosity", ProjectFixture.regions(new int[] { 1, 0, 200000, 1 }), RegionMapper.INTEGER_VALUE_TYPE);
		RegionCollection<ArrayValue> probes = SegmentStats.newList();
		for (int p = 0; p < 1000000; p += 50000) {
			probes.add(RegionFactory.createRegion(0, p, p + 1, new ArrayValue(0, 0)));
		}
		sample.writeCalls(new RegionMap<ArrayValue>(probes.build()), "probes");
		RegionCollection<ArrayValue> snps = SegmentStats.newList();
		snps.add(RegionFactory.createRegion(1, 100000, 100001, new ArrayValue(0.5, 0)));
		sample.writeCalls(new RegionMap<ArrayValue>(snps.build()), "snps");

		SampleDrillDownTableModel calls = new SampleDrillDownTableModel(new DrilldownDataLoader().load(fixture.project.getOrganism(), sample));
		// Row 1's index value is captured before row 0 is removed. After the removal, that row
		// shifts to index 0 and must keep the same value.
		int second = calls.getIndexValue(1);
		assertTrue(second != calls.getIndexValue(0));
		calls.removeRows(new int[] { 0 });
		assertEquals(second, calls.getIndexValue(0));
	}

	@Test
	public void aDrillDownPlotShowsTheScatterRangeWithGainsUp() {
		// An empty anonymous subclass is made only to reach createPlot.
		DiagramPanel plot = new LinkedPlotsPanel() {
		}.createPlot(OptionsManager.getInstance().getDataOptions());
		// as a paint fits the range to the room the plot asks for
		int height = plot.getPreferredSize().height;
		// Zooming to an 800-wide rectangle of the preferred height fits the range to the room the
		// plot asks for.
		plot.getRange().zoomTo(new Rectangle(0, 0, 800, height), 1, 1, true);
		AffineTransform f = plot.getRange().getAffineTransform();
		// the scatter range -3 to 3 from the bottom edge to the top edge of a plot with room
		assertTrue(height > 100);
		// With a tolerance of one pixel, -3 must land on the bottom row and 3 on row 0, so larger
		// values sit higher.
		assertEquals(height, f.transform(new Point2D.Double(0, -3), null).getY(), 1);
		assertEquals(0, f.transform(new Point2D.Double(0, 3), null).getY(), 1);
	}
}
