package app.nexus.ui.sampledrilldown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.nexus.ProjectFixture;
import app.ui.BoundedDoubleModel;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.ArrayValue;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import nexus.data.Sample;
import nexus.data.SampleData;

import org.junit.Rule;
import org.junit.Test;

public class DrilldownDataLoaderTest {

	@Rule
	public ProjectFixture fixture = new ProjectFixture().withProject();

	@Test
	public void aCopyNumberSampleOpensWithoutAllelicEvents() throws Exception {
		Sample sample = fixture.addSample("a", new String[0], new int[] { 0, 100000, 300000, 1 });
		RegionCollection<ArrayValue> probes = SegmentStats.newList();
		for (int p = 0; p < 1000000; p += 50000) {
			probes.add(RegionFactory.createRegion(0, p, p + 1, new ArrayValue(p >= 100000 && p < 300000 ? 0.5 : 0, 0)));
		}
		sample.writeCalls(new RegionMap<ArrayValue>(probes.build()), "probes");

		SampleData data = new DrilldownDataLoader().load(fixture.project.getOrganism(), sample);
		assertEquals(1, data.forIndices.allRegions().size());
		// No zygosity calls: no allelic card, but the summary still builds both grids.
		assertFalse(data.hasFilteredPositions());
		new SummaryPanel(data, new BoundedDoubleModel(-1.0), new BoundedDoubleModel(1.0), null);
	}

	@Test
	public void theProfileDrawsEachProbeAtItsStart() throws Exception {
		Sample sample = fixture.addSample("a", new String[0], new int[] { 0, 100000, 300000, 1 });
		RegionCollection<ArrayValue> probes = SegmentStats.newList();
		probes.add(RegionFactory.createRegion(1, 200000, 200001, new ArrayValue(0.5, 0)));
		probes.add(RegionFactory.createRegion(1, 700000, 700001, new ArrayValue(0, 0)));
		sample.writeCalls(new RegionMap<ArrayValue>(probes.build()), "probes");

		SampleData data = new DrilldownDataLoader().load(fixture.project.getOrganism(), sample);
		assertArrayEquals(new int[] { 200000, 700000 }, data.getPanelState().getPrimaryLayer().getStartsRow(1));
	}
}
