package app.nexus.ui.sampledrilldown;

import static org.junit.Assert.assertTrue;

import app.nexus.ProjectFixture;
import bd.nexus.ui.options.DisplayOptions;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.ArrayValue;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import nexus.data.Sample;
import nexus.ui.options.OptionsManager;

import java.awt.HeadlessException;

import org.junit.Rule;
import org.junit.Test;

public class SampleDrillDownPanel2Test {

	@Rule
	public ProjectFixture fixture = new ProjectFixture().withProject();

	@Test
	public void openingASampleKeepsTheProgramsDisplayOptions() throws Exception {
		Sample sample = fixture.addSample("a", new String[0], new int[] { 0, 100000, 300000, 1 });
		RegionCollection<ArrayValue> probes = SegmentStats.newList();
		probes.add(RegionFactory.createRegion(0, 200000, 200001, new ArrayValue(0.5, 0)));
		sample.writeCalls(new RegionMap<ArrayValue>(probes.build()), "probes");
		DisplayOptions options = OptionsManager.getInstance().getDataOptions();
		options.setSwapCopyNumberColors(true);
		try {
			new SampleDrillDownPanel2(null, new DrilldownDataLoader().load(fixture.project.getOrganism(), sample),
					false, null, 0, 0);
		} catch (HeadlessException e) {
			// the plots' cursors need a screen; the window's options are set up before them
		}
		assertTrue(options.isSwapCopyNumberColors());
	}
}
