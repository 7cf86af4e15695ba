package app.nexus;

import app.framework.ProductInfo;
import app.framework.license.LicenseManager2;
import nexus.data.BuildSource;
import app.ui.NullTaskMonitor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.stream.Stream;

/**
 * What the copy-number program has set up when it reaches a project: the product, the settings
 * provider with the options it installs, a small genome build under Organisms/ of the working
 * folder and, when a test asks for it, the state a successful licence checkout leaves behind.
 */
public class ProjectFixture {

    public static final String ORGANISM = "CnappTestOrganism";
    public static final String ASSEMBLY = "t1";

    private final String savedHome = System.getProperty("user.home");
    private final ProductInfo savedProduct = ProductInfo.getInstance();
    private final NexusSettingsProvider savedProvider = ProviderRegistry.getProvider();
    public final File folder;

    public ProjectFixture() throws IOException {
        folder = Files.createTempDirectory("cnapp").toFile();
        System.setProperty("user.home", folder.getPath());
        ProductInfo.setInstance(new NexusProduct());
        new File(ProductInfo.getPlatformStatic()).mkdir();
        ProviderRegistry.setProvider(new NexusSettingsFactory());
        ProviderRegistry.getProvider().ensureLoaded();

        File build = new File(BuildSource.ORGANISMS_DIR, ORGANISM + File.separator + ASSEMBLY);
        build.mkdirs();
        write(new File(build, "cytoband.txt"), "chr1\t0\t1000000\tp1\tgneg\n"
                + "chr1\t1000000\t2000000\tq1\tgpos50\nchr2\t0\t1500000\tp1\tgneg\n");
        write(new File(build, BuildSource.GENES_FILE), "GENEA\tNM_1\tchr1\t+\t100000\t200000\n"
                + "GENEB\tNM_2\tchr2\t-\t500000\t600000\n");
    }

    /**
     * Sets the state LicenseHolder keeps after checking out the given features.
     */
    public static void checkOut(String... features) throws Exception {
        Class<?> holder = Class.forName("app.framework.license.LicenseHolder");
        Method getInstance = holder.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        Field checked = holder.getDeclaredField("checkedFeatures");
        checked.setAccessible(true);
        checked.set(getInstance.invoke(null), new HashSet<String>(Arrays.asList(features)));
        Field checkedOut = holder.getDeclaredField("checkedOut");
        checkedOut.setAccessible(true);
        checkedOut.set(null, features.length > 0);
    }

    /**
     * Closes the open project, drops the checkout and the build, and restores what was changed.
     */
    public void tearDown() throws Exception {
        ProjectManager.getInstance().closeProject(new NullTaskMonitor());
        checkOut();
        LicenseManager2.setWriterOverride(true);
        System.setProperty("user.home", savedHome);
        ProductInfo.setInstance(savedProduct);
        ProviderRegistry.setProvider(savedProvider);
        delete(new File(BuildSource.ORGANISMS_DIR, ORGANISM));
        new File(BuildSource.ORGANISMS_DIR).delete();
        delete(folder);
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static void delete(File dir) throws IOException {
        if (!dir.exists())
            return;
        try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
            paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }
}
