/*
 * Checks that an array sample with zygosity records and B-allele probe values, but no read depths,
 * gets a combined overview panel that has views. The sample is loaded through DrilldownDataLoader,
 * and the two assertions on the data pin the case that the panel is then expected to handle.
 */
package app.nexus.ui.sampledrilldown;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.nexus.ProjectFixture;
import genome.io.RegionMapper;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.ArrayValue;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import nexus.data.Sample;
import nexus.data.SampleData;

import org.junit.Rule;
import org.junit.Test;

public class SampleOverviewPanelTest {

	@Rule
	public ProjectFixture fixture = new ProjectFixture().withProject();

	@Test
	public void anArraySampleWithAllelicEventsOpensTheCombinedOverview() throws Exception {
		Sample sample = fixture.addSample("a", new String[0], new int[] { 0, 100000, 300000, 1 });
		// One zygosity record on chromosome index 1, covering 0 to 200000, gives the sample
		// allelic events besides its copy number calls.
		sample.saveRecords("zygosity", ProjectFixture.regions(new int[] { 1, 0, 200000, 1 }), RegionMapper.INTEGER_VALUE_TYPE);
		RegionCollection<ArrayValue> probes = SegmentStats.newList();
		// Each probe carries an ArrayValue pair at a single base, one on each chromosome index.
		// These probes are what the data below reports as filtered positions, while nothing
		// supplies read depths.
		probes.add(RegionFactory.createRegion(0, 200000, 200001, new ArrayValue(0.5, 0)));
		probes.add(RegionFactory.createRegion(1, 100000, 100001, new ArrayValue(0, 0)));
		sample.writeCalls(new RegionMap<ArrayValue>(probes.build()), "probes");

		SampleData data = new DrilldownDataLoader().load(fixture.project.getOrganism(), sample);
		// B-allele values but no read depths, as an Illumina sample has
		assertTrue(data.hasFilteredPositions());
		assertFalse(data.hasDepthValues());
		assertTrue(new SampleOverviewPanel(data, null, null).hasViews());
	}
}
