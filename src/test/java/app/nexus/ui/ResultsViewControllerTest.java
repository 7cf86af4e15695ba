/*
 * Exercises the results view over two samples with overlapping chr1 gains and a chr2 loss. It
 * covers the aggregate region table, the copy-number frequency plot, the Summary panes and their
 * cards, probe participation and sample groups. Each test opens the results anew through
 * openResults, so calls added within a test are included. The drawing tests render into a
 * BufferedImage through a chosen AffineTransform and compare pixel colours with the ColorScheme
 * defaults, which needs no screen.
 */
package app.nexus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.nexus.ProjectFixture;
import app.ui.NullTaskMonitor;
import bd.nexus.io.indexed.ZoomSummaryReader;
import bd.nexus.ui.loader.ProjectSampleTableModel;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.DiagramPanel;
import genome.io.RegionMapper;
import nexus.data.KeyedValue;
import nexus.data.Sample;
import nexus.data.SampleResults;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class ResultsViewControllerTest {

	@Rule
	public ProjectFixture fixture = new ProjectFixture().withProject();

	@Before
	public void setUp() throws Exception {
		// a: gain chr1 100-300 kb, loss chr2 0-200 kb; b: gain chr1 150-400 kb
		fixture.addSample("a", new String[0], new int[] { 0, 100000, 300000, 1 }, new int[] { 1, 0, 200000, -1 });
		fixture.addSample("b", new String[0], new int[] { 0, 150000, 400000, 1 });
	}

	/** The results of all samples of the project, as the results view opens them. */
	private ResultsViewController openResults() {
		// All samples of the project are passed in, with null as the second argument and no
		// progress reporting.
		SampleResults results = new SampleResults(fixture.project.getSamples(), null, new NullTaskMonitor());
		return new ResultsViewController(results,
				new HashMap<Sample, ZoomSummaryReader>(), new ArrayList<KeyedValue<String>>());
	}

	@Test
	public void theRegionTableListsTheAggregateEvents() {
		// b gets zygosity calls of value 3 on chr1 at 500-600 kb and value 1 on chr2 at 0-100 kb.
		// The table lists them as Allelic Imbalance and LOH respectively.
		fixture.project.getSampleByName("b").saveRecords("zygosity", ProjectFixture.regions(
				new int[] { 0, 500000, 600000, 3 }, new int[] { 1, 0, 100000, 1 }), RegionMapper.INTEGER_VALUE_TYPE);
		RegionTableModel model = openResults().getRegionTableModel();

		// Gains split where the samples' calls overlap, then the loss, then the allelic events.
		assertEquals(6, model.getRowCount());
		int event = RegionTableModel.COL_EVENT, frequency = RegionTableModel.COL_FREQUENCY;
		assertEquals("CN Gain", model.getValueAt(0, event));
		assertEquals(50.0, (Double) model.getValueAt(0, frequency), 0);
		assertEquals(150000, model.getRow(1).getStart(), 0);
		assertEquals(100.0, (Double) model.getValueAt(1, frequency), 0);
		assertEquals("CN Loss", model.getValueAt(3, event));
		assertEquals(1, model.getRow(3).getChromosome());
		assertEquals("Allelic Imbalance", model.getValueAt(4, event));
		assertEquals(500000, model.getRow(4).getStart(), 0);
		assertEquals("LOH", model.getValueAt(5, event));
	}

	@Test
	public void theCopyNumberPlotDrawsTheShareOfSamplesWithEachEvent() {
		// The render settings come from the opened results; the second argument is left null.
		GroupFrequencyRenderer plot = new GroupFrequencyRenderer(openResults().getRenderSettings(), null);

		// The first 1.5 Mb of the genome across 150 pixels, shares -1..1 from the bottom to the top.
		BufferedImage image = new BufferedImage(150, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// x is scaled by 1/10000, so one pixel covers 10 kb. y is flipped, so a share s lands at y
		// = 50 - 50s: 1 is the top row, 0 is row 50 and -1 is the bottom.
		AffineTransform transform = new AffineTransform(1 / 10000.0, 0, 0, -50, 0, 50);
		plot.draw(g, transform, new Rectangle(0, 0, 150, 100), new Rectangle(0, 0, 150, 100));
		g.dispose();

		int gain = ColorScheme.defaults().gainColor.getRGB(), loss = ColorScheme.defaults().lossColor.getRGB();
		assertEquals(gain, image.getRGB(20, 5));    // 200 kb: both samples gain
		// At 120 kb only a gains, a share of 0.5 that reaches y = 25. Row 40 is therefore inside
		// the bar and row 5 is above it.
		assertEquals(gain, image.getRGB(12, 40));   // 120 kb: one of two...
		assertTrue(image.getRGB(12, 5) != gain);    // ...so the bar stops half way up
		// Pixel 110 is 1.1 Mb, which is 100 kb into chr2 past the 1 Mb chr1. Row 70 is share -0.4,
		// inside a's loss bar of -0.5.
		assertEquals(loss, image.getRGB(110, 70));  // chr2 at 100 kb: one loss below the line
		assertTrue(image.getRGB(60, 40) != gain);   // 600 kb: no event
	}

	/**
	 * The colours a chromosome's pane of the Summary view draws (its chart, since a headless pane
	 * has no image to paint into), x from -2 to 3 and the 1 Mb chromosome across 100 by 400 pixels.
	 */
	private static Set<Integer> colours(Component pane) throws Exception {
		// content is private in DiagramPanel, so reflection reads the chart element the pane would
		// paint.
		Field content = DiagramPanel.class.getDeclaredField("content");
		content.setAccessible(true);
		BufferedImage image = new BufferedImage(100, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		Rectangle all = new Rectangle(0, 0, 100, 400);
		((ChartElement) content.get(pane)).draw(g, new AffineTransform(20, 0, 0, 400 / 1e6, 40, 0), all, all);
		g.dispose();
		// Every pixel's RGB value goes into the set, so the result tells which colours appear
		// somewhere, not where they appear.
		Set<Integer> colours = new HashSet<Integer>();
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 400; y++)
				colours.add(image.getRGB(x, y));
		return colours;
	}

	@Test
	public void theSummaryDrawsGainsAndLossesInTheColoursOfTheGenomeView() throws Exception {
		RegionViewPanel summary = new RegionViewPanel(fixture.build, openResults(),
				new ProjectSampleTableModel(fixture.project, Collections.<String>emptyList()), null, false, false, false);
		// The summary's first child is the card container. Its first card holds one pane per
		// chromosome, chr1 first.
		Container panes = (Container) ((Container) summary.getComponent(0)).getComponent(0);
		int gain = ColorScheme.defaults().gainColor.getRGB(), loss = ColorScheme.defaults().lossColor.getRGB();
		Set<Integer> chr1 = colours(panes.getComponent(0)), chr2 = colours(panes.getComponent(1));
		// chr1 carries only gains from a and b, and chr2 only a's loss, so each pane must show its
		// own colour and not the other.
		assertTrue(chr1.contains(gain) && !chr1.contains(loss));
		assertTrue(chr2.contains(loss) && !chr2.contains(gain));
	}

	@Test
	public void choosingASeqVariantModeKeepsTheExpressionCard() {
		RegionViewPanel summary = new RegionViewPanel(fixture.build, openResults(),
				new ProjectSampleTableModel(fixture.project, Collections.<String>emptyList()), null, false, true, true);
		Container cards = (Container) summary.getComponent(0);
		// Copy Number, Seq. Variant Regions, Expression Results
		Component expression = cards.getComponent(2);
		// Selecting a sequence-variant mode must leave three cards and keep the same Expression
		// component instance.
		summary.onMutationSelected("Seq. Variant Entire Gene");
		assertEquals(3, cards.getComponentCount());
		assertTrue(Arrays.asList(cards.getComponents()).contains(expression));
	}

	@Test
	public void aSampleWithACallInsideALongerOneTakesPartInAllOfIt() {
		// c and d gain chr1 500-900 kb with a high gain inside, after and before its middle
		fixture.addSample("c", new String[0], new int[] { 0, 500000, 900000, 1 }, new int[] { 0, 750000, 800000, 2 });
		fixture.addSample("d", new String[0], new int[] { 0, 500000, 900000, 1 }, new int[] { 0, 550000, 600000, 2 });
		// loadRows fills the rows from the results; the loop below reads them only after that.
		RegionProbeTableModel probes = new RegionProbeTableModel(openResults());
		probes.loadRows(new NullTaskMonitor());
		Map<Object, Object> participation = new HashMap<Object, Object>();
		// Rows whose region text starts with chr1:500,000 belong to the long gain. Column 2 names
		// the sample and column 3 gives its participation.
		for (int i = 0; i < probes.getRowCount(); i++)
			if (probes.getValueAt(i, 0).toString().startsWith("chr1:500,000"))
				participation.put(probes.getValueAt(i, 2), probes.getValueAt(i, 3));
		// Both samples take part completely in the 500-900 kb region, even though each also has a
		// shorter high gain inside it.
		assertEquals("Complete", participation.get("c"));
		assertEquals("Complete", participation.get("d"));
	}

	@Test
	public void aDisplayModeAddsItsCategoryToTheSampleGroups() {
		// The selection tracker is the results' SampleGroupModel; a category added to it must
		// appear among its data types.
		SampleGroupModel groups = openResults().getSelectionTracker();
		groups.addCategory("Display Mode");
		assertTrue(groups.getDataTypes().contains("Display Mode"));
	}
}
