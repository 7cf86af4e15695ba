package bd.nexus.ui.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.bratetix.FileSpec;
import app.framework.ProductInfo;
import app.nexus.NexusProduct;
import app.nexus.NexusSettingsFactory;
import app.nexus.ProviderRegistry;
import app.nexus.NexusSettingsProvider;
import app.ui.NullTaskMonitor;
import bd.nexus.ProjectController;
import nexus.data.Project;
import nexus.data.TinyBuild;
import nexus.ui.options.OptionsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SampleTableModel2Test {

	private static final String ORGANISM = "TableTestOrganism";

	private ProductInfo previousProduct;
	private NexusSettingsProvider previousProvider;
	private File folder;
	private TinyBuild build;
	private Project project;
	private SampleTableModel2 model;

	@Before
	public void setUp() throws Exception {
		previousProduct = ProductInfo.getInstance();
		previousProvider = ProviderRegistry.getProvider();
		folder = Files.createTempDirectory("dataset").toFile();
		ProductInfo.setInstance(new NexusProduct() {
			@Override
			protected String getPlatform() {
				return folder.getPath();
			}
		});
		ProviderRegistry.setProvider(new NexusSettingsFactory());
		ProviderRegistry.getProvider().ensureLoaded();
		build = new TinyBuild(ORGANISM);

		project = new Project(new File(folder, "project").getPath(), ORGANISM, "tiny");
		model = new SampleTableModel2(project, Collections.<String>emptyList());
	}

	@After
	public void tearDown() throws Exception {
		build.remove();
		FileUtils.deleteDirectory(folder);
		ProviderRegistry.setProvider(previousProvider);
		ProductInfo.setInstance(previousProduct);
		OptionsManager.setInstance(null);
	}

	private void addSample(String name, String... factors) {
		Map<String, String> attributes = new HashMap<String, String>();
		for (int i = 0; i < factors.length; i += 2) attributes.put(factors[i], factors[i + 1]);
		project.importSample(new FileSpec(name, attributes, "Illumina",
				new HashMap<String, String>(), new HashMap<String, String>(), new HashMap<String, String>()));
	}

	@Test
	public void samplesWithFactorsFillTheDataSetTable() {
		assertEquals(0, model.getRowCount());
		addSample("s1", "Tissue", "Lung", "Age", "61");
		addSample("s2", "Tissue", "Liver");
		model.reloadColumns(true, true);

		assertEquals(2, model.getRowCount());
		assertEquals(Arrays.asList("Age", "Tissue"), model.getFactorColumns());
		int tissue = model.findColumn("Tissue");
		assertEquals(model.getColumnCount() - 1, tissue);
		assertTrue(model.isFactorColumn(tissue));
		assertEquals("s1", model.getValueAt(0, model.findColumn(SampleTableModel2.SAMPLE_HEADER)));
		assertEquals("Lung", model.getValueAt(0, tissue));
		assertEquals("Liver", model.getValueAt(1, tissue));
		assertEquals(null, model.getValueAt(1, model.findColumn("Age")));
		assertEquals(SampleTableModel2.UNPROCESSED_VALUE, model.getValueAt(0, model.findColumn(SampleTableModel2.STATUS_HEADER)));

		model.setValueAt(Boolean.TRUE, 1, 0);
		assertEquals(1, model.countSelectedSamples());
		assertEquals("s2", model.getSelectedSamples().get(0).getName());
	}

	@Test
	public void aFactorAddedToAllSamplesBecomesAnEditableColumn() {
		addSample("s1", "Tissue", "Lung");
		model.reloadColumns(true, true);
		Project.setCurrent(project, null);
		try {
			new ProjectController(project).addFactorToAll("Stage", new NullTaskMonitor());
			model.addFactor("Stage");
			int stage = model.findColumn("Stage");
			assertEquals(model.getColumnCount() - 1, stage);
			assertEquals("true", project.getSettings().getGeneralProperties().getProperty("show-Stage"));

			model.setValueAt("II", 0, stage);
			assertEquals("II", model.getValueAt(0, stage));
			assertEquals("II", project.getSample(0).getAttribute("Stage"));
		} finally {
			Project.setCurrent(null, null);
		}
	}

	@Test
	public void onlyTheSelectionNameAndFactorCellsTakeEdits() {
		addSample("s1", "Tissue", "Lung");
		model.reloadColumns(true, true);
		try {
			model.setValueAt("x", 0, model.findColumn("Quality"));
			fail();
		} catch (IllegalStateException e) {
			// the QC columns are read only
		}
		try {
			model.getValueAt(1, model.findColumn("Tissue"));
			fail();
		} catch (IndexOutOfBoundsException e) {
			// only one sample
		}
	}
}
