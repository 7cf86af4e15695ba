/*
 * Sets up, for each test, the state the copy-number program has on reaching a project, and tears
 * it down again. It swaps in a temporary home folder, installs the test build, puts a fresh
 * settings provider in place and makes sure it is loaded, and, if asked, opens a current project.
 * Before a test runs it records the home folder, product and provider, and afterwards it puts them
 * back. Tests add samples with addSample and can fake a licence checkout with checkOut. The
 * teardown first closes the project and clears the checkout, then restores global state in a
 * finally block, so a failed close still leaves later tests a clean program.
 */
package app.nexus;

import app.bratetix.FileSpec;
import app.framework.ProductInfo;
import app.framework.license.LicenseManager2;
import app.nexus.process.ProcessingFixture;
import app.ui.NullTaskMonitor;
import genome.io.RegionMapper;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.RegionFactory;
import nexus.data.BuildSource;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.ui.options.OptionsManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;

/**
 * What the copy-number program has set up when it reaches a project: the product with its settings
 * folder in a temporary home folder, the build of ProcessingFixture, the settings provider and the
 * options it installs; on request a new, current project of that build, and the state a
 * successful licence checkout leaves behind.
 */
public class ProjectFixture extends ExternalResource {

    /**
     * Tests use the same organism and assembly as the build ProcessingFixture installs, so a
     * project made with them finds that build.
     */
    public static final String ORGANISM = ProcessingFixture.ORGANISM;
    public static final String ASSEMBLY = ProcessingFixture.ASSEMBLY;

    /**
     * These three hold the global values before() replaces; after() puts them back.
     */
    private String savedHome;
    private ProductInfo savedProduct;
    private NexusSettingsProvider savedProvider;
    public File folder;
    public BuildSource build;
    public Project project;
    /**
     * Set through withProject() before the rule runs; when false, project stays null and addSample
     * cannot be used.
     */
    private boolean withProject;

    /**
     * Has the set-up open a new, current project of the build as well, in the temporary folder.
     */
    public ProjectFixture withProject() {
        withProject = true;
        return this;
    }

    @Override
    protected void before() throws Throwable {
        // The home folder is switched before the build is installed and the settings folder is
        // made, so both of those write under the temporary folder.
        savedHome = System.getProperty("user.home");
        savedProduct = ProductInfo.getInstance();
        savedProvider = ProviderRegistry.getProvider();
        folder = Files.createTempDirectory("cnapp").toFile();
        System.setProperty("user.home", folder.getPath());
        build = ProcessingFixture.install();
        // mkdir creates only the last folder of the path, so its parent must already exist under
        // the temporary home.
        new File(ProductInfo.getPlatformStatic()).mkdir();
        // the provider as the program starts it, with the options it loads and colours
        ProviderRegistry.setProvider(new NexusSettingsFactory());
        ProviderRegistry.getProvider().ensureLoaded();
        if (withProject) {
            project = new Project(new File(folder, "project").getPath(), ORGANISM, ASSEMBLY);
            Project.setCurrent(project, null);
        }
    }

    /**
     * Imports a sample into the open project with the given factors (name, value, name, value...)
     * and copy-number calls (chromosome index, start, end, call).
     */
    public Sample addSample(String name, String[] factors, int[]... calls) {
        // Factors are read in pairs, so an odd-length array fails on the last name with an index
        // error.
        Map<String, String> attributes = new HashMap<String, String>();
        for (int i = 0; i < factors.length; i += 2)
            attributes.put(factors[i], factors[i + 1]);
        // The sample is imported first and then looked up by name, and its calls are stored as
        // integer-valued records under the name "calls".
        project.importSample(new FileSpec(name, attributes, "Illumina", new HashMap<String, String>(),
                new HashMap<String, String>(), new HashMap<String, String>()));
        Sample sample = project.getSampleByName(name);
        sample.saveRecords("calls", regions(calls), RegionMapper.INTEGER_VALUE_TYPE);
        return sample;
    }

    /**
     * Each row is four ints (chromosome index, start, end, call); for example {1, 100, 500, 3}
     * gives one integer region on chromosome 1 with value 3. The list is built once all rows are
     * added.
     */
    public static RegionList<Integer> regions(int[]... rows) {
        RegionCollection<Integer> list = SegmentStats.newList();
        for (int[] r : rows)
            list.add(RegionFactory.createIntegerRegion(r[0], r[1], r[2], r[3]));
        return list.build();
    }

    /**
     * Sets the state LicenseHolder keeps after checking out the given features.
     */
    public static void checkOut(String... features) throws Exception {
        // LicenseHolder and its members are reached by reflection: the feature set is written on
        // the holder's instance, the checkedOut flag as a static field.
        Class<?> holder = Class.forName("app.framework.license.LicenseHolder");
        Method getInstance = holder.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        Field checked = holder.getDeclaredField("checkedFeatures");
        checked.setAccessible(true);
        checked.set(getInstance.invoke(null), new HashSet<String>(Arrays.asList(features)));
        Field checkedOut = holder.getDeclaredField("checkedOut");
        checkedOut.setAccessible(true);
        // The flag is true only when at least one feature is given, so checkOut() with no
        // arguments clears both the features and the checkout.
        checkedOut.set(null, features.length > 0);
    }

    /**
     * Closes the open project, drops the checkout and the build, and restores what was changed.
     */
    @Override
    protected void after() {
        // The project is closed through ProjectManager as well as cleared as current, and the
        // checkout is dropped, before the temporary folder is deleted.
        try {
            ProjectManager.getInstance().closeProject(new NullTaskMonitor());
            Project.setCurrent(null, null);
            checkOut();
            FileUtils.deleteDirectory(folder);
        } catch (Exception e) {
            // Failures are wrapped because after() cannot throw checked exceptions; the finally
            // block still runs first.
            throw new RuntimeException(e);
        } finally {
            LicenseManager2.setWriterOverride(true);
            System.setProperty("user.home", savedHome);
            ProductInfo.setInstance(savedProduct);
            ProviderRegistry.setProvider(savedProvider);
            // Dropping the OptionsManager instance makes the next test load its options through
            // its own provider rather than reusing these.
            OptionsManager.setInstance(null);
            ProcessingFixture.uninstall();
        }
    }
}
