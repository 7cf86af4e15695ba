package app.nexus.ui;

import static org.junit.Assert.assertEquals;

import app.bratetix.FileSpec;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.RegionFactory;
import nexus.data.Sample;
import nexus.data.TinyBuild;
import nexus.ui.options.OptionsManager;
import nexus.settings.mutation.MutationProcessing;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ResultTableModelTest {

	private File folder;
	private TinyBuild build;

	@Before
	public void setUp() throws Exception {
		folder = Files.createTempDirectory("results").toFile();
		OptionsManager.setInstance(new OptionsManager());
		build = new TinyBuild("ResultTableOrganism");
	}

	@After
	public void tearDown() throws Exception {
		build.remove();
		OptionsManager.setInstance(null);
		FileUtils.deleteDirectory(folder);
	}

	private Sample sample(String name, String mutationType) throws Exception {
		return new Sample(folder, new FileSpec(name, new HashMap<String, String>(), "Illumina",
				new HashMap<String, String>(), new HashMap<String, String>(), new HashMap<String, String>(),
				mutationType, null), build.build);
	}

	private static RegionList<Integer> calls(int... values) {
		RegionCollection<Integer> list = SegmentStats.newList();
		for (int i = 0; i < values.length; i++) {
			list.add(RegionFactory.createIntegerRegion(1, 1000 * i, 1000 * i + 500, values[i]));
		}
		return list.build();
	}

	@Test
	public void eachRegionOfEachSampleIsARow() throws Exception {
		Sample plain = sample("plain", "");
		Sample annotated = sample("annotated", "VCF");
		RegionCollection<MutationProcessing.AnnotatedEffect> notes = SegmentStats.newList();
		notes.add(RegionFactory.createRegion(1, 0, 500,
				new MutationProcessing.AnnotatedEffect("gene=\"TP53\"", "Missense", "SNV")));
		annotated.saveRecords("mutation notes", notes.build(), MutationProcessing.writer);

		ResultTableModel model = new ResultTableModel(Arrays.asList(plain, annotated, sample("empty", "")),
				Arrays.asList(calls(1, 2), calls(1), null));

		assertEquals(3, model.getRowCount());
		assertEquals(4, model.getColumnCount());
		assertEquals("Type", model.getColumnName(3));
		assertEquals("plain", model.getValueAt(1, 0));
		assertEquals(1000, model.getRow(1).getStart(), 0);
		assertEquals(MutationProcessing.getTypeName(2), model.getValueAt(1, 2));
		assertEquals("annotated", model.getValueAt(2, 0));
		assertEquals("Missense", model.getValueAt(2, 3));
		assertEquals(null, model.getValueAt(0, 3));
	}
}
