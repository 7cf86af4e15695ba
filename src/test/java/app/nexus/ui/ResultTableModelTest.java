/*
 * Checks that ResultTableModel flattens per-sample region lists into rows, sample by sample. It
 * also checks that a Type column is filled from a sample's saved mutation notes when that sample
 * has sequence variation analysis.
 */
package app.nexus.ui;

import static org.junit.Assert.assertEquals;

import app.nexus.ProjectFixture;
import app.bratetix.FileSpec;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.RegionFactory;
import nexus.data.Sample;
import nexus.settings.mutation.MutationProcessing;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;

public class ResultTableModelTest {

	@Rule
	public ProjectFixture fixture = new ProjectFixture().withProject();

	/**
	 * Imports a sample into the fixture project with the given mutation type and returns it from
	 * the project by name. An empty type means the sample has no variant analysis.
	 */
	private Sample sample(String name, String mutationType) {
		fixture.project.importSample(new FileSpec(name, new HashMap<String, String>(), "Illumina",
				new HashMap<String, String>(), new HashMap<String, String>(), new HashMap<String, String>(),
				mutationType, null));
		return fixture.project.getSampleByName(name);
	}

	@Test
	public void eachRegionOfEachSampleIsARow() throws Exception {
		Sample plain = sample("plain", "");
		// A sample with sequence variation analysis, and its notes of the regions.
		Sample annotated = sample("annotated", "VCF");
		// The note covers chromosome index 0 from 0 to 500, the same span as annotated's region,
		// and is saved as mutation notes with MutationProcessing.writer.
		RegionCollection<MutationProcessing.AnnotatedEffect> notes = SegmentStats.newList();
		notes.add(RegionFactory.createRegion(0, 0, 500,
				new MutationProcessing.AnnotatedEffect("gene=\"TP53\"", "Missense", "SNV")));
		annotated.saveRecords("mutation notes", notes.build(), MutationProcessing.writer);

		// Each int array is chromosome, start, end and value. plain has two regions, annotated has
		// one and empty's list is null, so 2 + 1 + 0 gives three rows: plain's two, then
		// annotated's.
		ResultTableModel model = new ResultTableModel(
				Arrays.asList(plain, annotated, sample("empty", "")),
				Arrays.asList(ProjectFixture.regions(new int[] { 0, 0, 500, 1 }, new int[] { 0, 1000, 1500, 2 }),
						ProjectFixture.regions(new int[] { 0, 0, 500, 1 }), null));

		assertEquals(3, model.getRowCount());
		assertEquals(4, model.getColumnCount());
		assertEquals("Type", model.getColumnName(3));
		assertEquals("plain", model.getValueAt(1, 0));
		assertEquals(1000, model.getRow(1).getStart(), 0);
		// The value 2 of plain's second region is shown through MutationProcessing.getTypeName.
		assertEquals(MutationProcessing.getTypeName(2), model.getValueAt(1, 2));
		assertEquals("annotated", model.getValueAt(2, 0));
		assertEquals("Missense", model.getValueAt(2, 3));
		// a sample without analysis has no notes
		assertEquals(null, model.getValueAt(0, 3));
	}
}
