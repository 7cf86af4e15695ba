package nexus.data;

import app.bratetix.FileSpec;
import app.framework.ProductInfo;
import app.framework.license.LicenseManager2;
import app.nexus.NexusProduct;
import app.nexus.NexusSettingsFactory;
import app.nexus.NexusSettingsProvider;
import app.nexus.ProviderRegistry;
import app.util.TextUtil;
import genome.io.RegionMapper;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.RegionFactory;
import nexus.ui.options.OptionsManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * What the copy-number program has set up when a project is open, for tests: the product with its
 * settings folder in a temporary folder, the settings provider with the options it installs, a
 * genome build of two small chromosomes (written where BuildSource reads builds, the Organisms
 * folder of the working directory) and a new, current project of that build.
 */
public class TinyProject {

	public final File folder;
	public final Project project;
	private final File buildDir;
	private final ProductInfo savedProduct = ProductInfo.getInstance();
	private final NexusSettingsProvider savedProvider = ProviderRegistry.getProvider();

	public TinyProject(String organism) throws IOException {
		folder = Files.createTempDirectory("project").toFile();
		ProductInfo.setInstance(new NexusProduct() {
			@Override
			protected String getPlatform() {
				return folder.getPath();
			}
		});
		ProviderRegistry.setProvider(new NexusSettingsFactory());
		ProviderRegistry.getProvider().ensureLoaded();
		buildDir = new File(new File(BuildSource.ORGANISMS_DIR, organism), "tiny").getAbsoluteFile();
		buildDir.mkdirs();
		TextUtil.writeFile(new File(buildDir, "cytoband.txt"),
				"chr1\t0\t1000000\tp1\tgneg\nchr2\t0\t500000\tp1\tgneg\n");
		TextUtil.writeFile(new File(buildDir, BuildSource.GENES_FILE),
				"name\ttx\tchrom\tstrand\tstart\tend\nGENEA\tNM_1\tchr1\t+\t1000\t2000\n");
		project = new Project(new File(folder, "project").getPath(), organism, "tiny");
		Project.setCurrent(project, null);
	}

	/**
	 * Imports a sample with the given factors (name, value, name, value...) and copy-number calls
	 * (chromosome index, start, end, call).
	 */
	public Sample addSample(String name, String[] factors, int[]... calls) {
		Map<String, String> attributes = new HashMap<String, String>();
		for (int i = 0; i < factors.length; i += 2) attributes.put(factors[i], factors[i + 1]);
		project.importSample(new FileSpec(name, attributes, "Illumina", new HashMap<String, String>(),
				new HashMap<String, String>(), new HashMap<String, String>()));
		Sample sample = project.getSampleByName(name);
		sample.saveRecords("calls", regions(calls), RegionMapper.INTEGER_VALUE_TYPE);
		return sample;
	}

	public static genome.model.RegionList<Integer> regions(int[]... rows) {
		RegionCollection<Integer> list = SegmentStats.newList();
		for (int[] r : rows) list.add(RegionFactory.createIntegerRegion(r[0], r[1], r[2], r[3]));
		return list.build();
	}

	/** Closes the project and puts back what the set-up and the project changed. */
	public void tearDown() throws IOException {
		Project.setCurrent(null, null);
		LicenseManager2.setWriterOverride(true);
		FileUtils.deleteDirectory(buildDir.getParentFile());
		File organisms = buildDir.getParentFile().getParentFile();
		if (organisms.list().length == 0) organisms.delete();
		FileUtils.deleteDirectory(folder);
		ProviderRegistry.setProvider(savedProvider);
		ProductInfo.setInstance(savedProduct);
		OptionsManager.setInstance(null);
	}
}
