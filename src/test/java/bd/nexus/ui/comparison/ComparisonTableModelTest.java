package bd.nexus.ui.comparison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.bratetix.FileSpec;
import app.bratetix.data.Comparison;
import app.bratetix.data.FactorValue;
import app.bratetix.data.FactorValues;
import app.framework.ProductInfo;
import app.nexus.NexusProduct;
import app.nexus.NexusSettingsFactory;
import app.nexus.NexusSettingsProvider;
import app.nexus.ProviderRegistry;
import app.ui.BoundedDoubleModel;
import app.ui.NullTaskMonitor;
import genome.io.RegionMapper;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.RegionFactory;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.data.SampleResults;
import nexus.data.TinyBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ComparisonTableModelTest {

	private ProductInfo previousProduct;
	private NexusSettingsProvider previousProvider;
	private File folder;
	private TinyBuild build;
	private Project project;

	@Before
	public void setUp() throws Exception {
		previousProduct = ProductInfo.getInstance();
		previousProvider = ProviderRegistry.getProvider();
		folder = Files.createTempDirectory("comparison").toFile();
		ProductInfo.setInstance(new NexusProduct() {
			@Override
			protected String getPlatform() {
				return folder.getPath();
			}
		});
		ProviderRegistry.setProvider(new NexusSettingsFactory());
		ProviderRegistry.getProvider().ensureLoaded();
		build = new TinyBuild("ComparisonOrganism");
		project = new Project(new File(folder, "project").getPath(), "ComparisonOrganism", "tiny");
		Project.setCurrent(project, null);
	}

	@After
	public void tearDown() throws Exception {
		Project.setCurrent(null, null);
		build.remove();
		FileUtils.deleteDirectory(folder);
		ProviderRegistry.setProvider(previousProvider);
		ProductInfo.setInstance(previousProduct);
	}

	private Sample sample(String name, int[]... calls) {
		project.importSample(new FileSpec(name, new HashMap<String, String>(), "Illumina",
				new HashMap<String, String>(), new HashMap<String, String>(), new HashMap<String, String>()));
		Sample sample = project.getSampleByName(name);
		RegionCollection<Integer> list = SegmentStats.newList();
		for (int[] c : calls) list.add(RegionFactory.createIntegerRegion(c[0], c[1], c[2], c[3]));
		sample.saveRecords("calls", list.build(), RegionMapper.INTEGER_VALUE_TYPE);
		return sample;
	}

	private static FactorValues group(String value) {
		FactorValues values = new FactorValues(new String[] { "Group" });
		values.addValue(new FactorValue("Group", value));
		return values;
	}

	@Test
	public void significantlyDifferentRegionsAreTheRows() {
		List<Sample> first = new ArrayList<Sample>(), second = new ArrayList<Sample>();
		for (int i = 0; i < 5; i++) {
			first.add(sample("gain" + i, new int[] { 0, 100000, 300000, 1 }));
			second.add(sample("none" + i, new int[] { 1, 0, 100000, -1 }));
		}
		SampleResults results = new SampleResults(project.getSamples(), null, new NullTaskMonitor());
		ProfileComparison profile = new ProfileComparison(new Comparison(group("Gain"), group("None"), 0), results, first, second, new NullTaskMonitor());
		profile.initPlot();
		BoundedDoubleModel difference = new BoundedDoubleModel(25);
		// The p-value and difference thresholds, in the order the comparison window passes them.
		ComparisonTableModel model = new ComparisonTableModel(new QValueStatistic(profile.getPlot()),
				new BoundedDoubleModel(0.05), difference, profile.buildFilter(), false) {
			@Override
			protected void rebuildRows() {
			}
		};
		assertEquals(2, model.getRowCount());
		assertEquals(100000, model.getRow(0).getStart(), 0);
		assertEquals("CN Gain", model.getValueAt(0, model.getEventColumn()));
		assertEquals(100.0, (Double) model.getValueAt(0, model.findColumn(ComparisonTableModel.DIFFERENCE_COLUMN_NAME)), 1e-9);
		assertEquals("CN Loss", model.getValueAt(1, model.getEventColumn()));
		assertEquals(-100.0, (Double) model.getValueAt(1, model.findColumn(ComparisonTableModel.DIFFERENCE_COLUMN_NAME)), 1e-9);
		// Fisher's exact test of 5 of 5 against 0 of 5
		assertEquals(1 / 126.0, (Double) model.getValueAt(0, model.getPValueColumn()), 1e-12);
		assertTrue(model.isRowSignificant(0));

		// A difference no region reaches empties the table.
		difference.setValue(100.5);
		assertEquals(0, model.getRowCount());
	}
}
