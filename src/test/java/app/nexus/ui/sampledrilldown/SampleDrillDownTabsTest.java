/*
 * These tests load a sample from the fixture project with DrilldownDataLoader and drive a table
 * model or panel built from the SampleData, as the drill-down window would. They cover display
 * options surviving the window's construction, the tab chosen for seq-var results, and the include
 * checkbox in two table models. They also cover breakpoint genes and a track row's label. Settings
 * on OptionsManager's singleton are shared across tests; the mutation-tab flag is restored in a
 * finally block.
 */
package app.nexus.ui.sampledrilldown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.nexus.ProjectFixture;
import app.nexus.ui.GenomeTrackPanel;
import app.ui.table.ColumnSpec;
import app.util.Pair;
import bd.nexus.ui.options.DisplayOptions;
import bd.nexus.ui.vis.BarTrack;
import genome.io.RegionMapper;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.ArrayValue;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import nexus.data.Sample;
import nexus.data.SampleData;
import nexus.ui.options.OptionsManager;

import java.awt.HeadlessException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.Rule;
import org.junit.Test;

public class SampleDrillDownTabsTest {

	@Rule
	public ProjectFixture fixture = new ProjectFixture().withProject();

	@Test
	public void openingASampleKeepsTheProgramsDisplayOptions() throws Exception {
		Sample sample = fixture.addSample("a", new String[0], new int[] { 0, 100000, 300000, 1 });
		RegionCollection<ArrayValue> probes = SegmentStats.newList();
		probes.add(RegionFactory.createRegion(0, 200000, 200001, new ArrayValue(0.5, 0)));
		sample.writeCalls(new RegionMap<ArrayValue>(probes.build()), "probes");
		DisplayOptions options = OptionsManager.getInstance().getDataOptions();
		// The flag is set on the shared instance, not a clone, so the assertion below reads the
		// same object the window was given.
		options.setSwapCopyNumberColors(true);
		try {
			new SampleDrillDownTabs(null, new DrilldownDataLoader().load(fixture.project.getOrganism(), sample),
					false, null, 0, 0);
		} catch (HeadlessException e) {
			// the plots' cursors need a screen; the window's options are set up before them
		}
		assertTrue(options.isSwapCopyNumberColors());
	}

	@Test
	public void aSeqVarSampleWithExpressionResultsOpensOnItsSeqVariants() throws Exception {
		// seq var calls and expression results, but no copy number calls
		Sample sample = fixture.addSample("a", new String[0]);
		// Deleting the calls file leaves the sample with no copy-number calls.
		sample.getTxtFile("calls").delete();
		sample.saveRecords("calls-mutation", ProjectFixture.regions(new int[] { 0, 100000, 100001, 1 }), RegionMapper.INTEGER_VALUE_TYPE);
		// A tab-separated header and one row on chr1 from 200000 to 300000.
		Files.write(sample.getTxtFile("expresult").toPath(), Arrays.asList(
				"chromosome\tstart\tend\tLog Ratio\tp-value\tProbe\tGene Symbol\tRegulation",
				"chr1\t200000\t300000\t1.5\t0.01\tP1\tG1\tUp"));
		SampleData data = new DrilldownDataLoader().load(fixture.project.getOrganism(), sample);
		data.setDrillDown(new SampleDrillDownTableModel(data));
		// The panel reads this flag while it is built, so it is set first and reset to false
		// afterwards even if the assertion fails.
		OptionsManager.getInstance().showMutationTab = true;
		try {
			SampleEventTablesPanel calls = new SampleEventTablesPanel(null, data) {
				@Override
				public void onRangesChanged(RegionMap<Integer> gains, RegionMap<Integer> losses, RegionMap<Integer> variants) {
				}

				@Override
				public void onDataChanged() {
				}
			};
			assertTrue(calls.isMutationTabSelected());
		} finally {
			OptionsManager.getInstance().showMutationTab = false;
		}
	}

	@Test
	public void clickingIncludeInTheGeneExpressionTableClearsTheRow() throws Exception {
		Sample sample = fixture.addSample("a", new String[0], new int[] { 0, 100000, 300000, 1 });
		Files.write(sample.getTxtFile("expresult").toPath(), Arrays.asList(
				"chromosome\tstart\tend\tLog Ratio\tp-value\tProbe\tGene Symbol\tRegulation",
				"chr2\t200000\t300000\t1.5\t0.01\tP1\tG1\tUp"));
		SampleTableModel model = new SampleTableModel(new DrilldownDataLoader().load(fixture.project.getOrganism(), sample));
		final List<TableModelEvent> events = new ArrayList<TableModelEvent>();
		model.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				events.add(e);
			}
		});
		// as the table's checkbox editor stores the click
		model.setValueAt(false, 0, SampleTableModel.COL_INCLUDE);
		assertEquals(false, model.getValueAt(0, SampleTableModel.COL_INCLUDE));
		// Exactly one change event is expected for the single edit.
		assertEquals(1, events.size());
	}

	@Test
	public void theRowsLeftOutOfASampleWithOnlyZygosityCallsStayOutWhenItIsLoadedAgain() throws Exception {
		Sample sample = fixture.addSample("a", new String[0]);
		// Two zygosity records with values 1 and 3, which become table rows 0 and 1.
		sample.saveRecords("zygosity", ProjectFixture.regions(new int[] { 0, 100000, 200000, 1 }, new int[] { 0, 600000, 700000, 3 }),
				RegionMapper.INTEGER_VALUE_TYPE);
		SampleDrillDownTableModel model = new SampleDrillDownTableModel(new DrilldownDataLoader().load(fixture.project.getOrganism(), sample));
		int include = model.findColumn(SampleDrillDownTableModel.INCLUDE_COLUMN);
		model.setValueAt(false, 1, include);

		// what the drill-down does with the selection when it loads the sample again
		Pair<RegionList<Integer>, RegionList<Integer>> selection = model.getSelectedRegions();
		SampleDrillDownTableModel reloaded = new SampleDrillDownTableModel(new DrilldownDataLoader().load(fixture.project.getOrganism(), sample));
		reloaded.selectRegions(selection.first, selection.second);
		assertEquals(true, reloaded.getValueAt(0, include));
		assertEquals(false, reloaded.getValueAt(1, include));
	}

	@Test
	public void theBreakpointGenesOfACallAreTheGenesItsEndsFallIn() throws Exception {
		// GENE1 of the build runs from 600 to 620 kb, over the call's end
		Sample sample = fixture.addSample("a", new String[0], new int[] { 0, 100000, 610000, 1 });
		SampleDrillDownTableModel model = new SampleDrillDownTableModel(new DrilldownDataLoader().load(fixture.project.getOrganism(), sample));
		// A column spec with the prefix "drilldown." and empty properties. The order is bind,
		// activate the column, refresh, then release before the value is read.
		ColumnSpec columns = new ColumnSpec("drilldown.", new Properties());
		model.bind(columns);
		// as the user shows the column
		columns.activate(SampleDrillDownTableModel.BP_GENES_COLUMN);
		model.refresh();
		model.release();

		// The call ends at 610000, inside GENE1's span from 600 to 620 kb, so exactly one gene is
		// expected.
		assertArrayEquals(new String[] { "GENE1" }, (String[]) model.getValueAt(0, model.findColumn(SampleDrillDownTableModel.BP_GENES_COLUMN)));
	}

	@Test
	public void aTrackRowTheTrackOptionsReplaceIsLabelledNoMore() throws Exception {
		GenomeTrackPanel annotations = new GenomeTrackPanel(fixture.build, 100, 0, null);
		BarTrack<Integer> row = new BarTrack<Integer>(fixture.build, RegionMap.EMPTY);
		// The row is added under the label "Calls". After refresh applies the current profile and
		// setLabel is called with the build's second name, the row's label must be null.
		annotations.addTrack("Calls", row, -1, 1, null, null);
		// as the drill-down applies the track options it carries over a reload
		annotations.refresh(OptionsManager.getInstance().getCurrentProfile());
		annotations.setLabel(fixture.build.getNames()[1]);
		assertNull(row.getLabel());
	}
}
