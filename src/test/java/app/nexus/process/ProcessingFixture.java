/*
 * Lays out a small genome build on disk and sets up the process-wide product, property store,
 * settings registry and options that processing needs. install must run before any project or
 * process is built, and uninstall removes the build again. process runs a type's process directly
 * on a sample. logRatio gives the shared noisy profile, and write creates files along with their
 * folders.
 */
package app.nexus.process;

import app.bratetix.ui.UiConstants;
import app.framework.ProductInfo;
import app.nexus.NexusProduct;
import app.nexus.NexusSettingsFactory;
import app.nexus.ProviderRegistry;
import app.ui.NullTaskMonitor;
import app.util.PropertyStore;
import bd.nexus.settings.ProcessSettings;
import nexus.data.BuildSource;
import nexus.data.Sample;
import nexus.ui.options.OptionsManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Random;

/**
 * A four-chromosome build (chr1, chr2, chrX, chrY of 1 Mb each, centromere at 500 kb) laid
 * under the working folder's Organisms folder, as the program finds its builds, together with
 * the settings provider and options a started program has. logRatio makes profiles with a gain
 * on chr1 (probes 101-149) and a loss on chr2 (probes 51-119), one probe every 5 kb.
 */
public final class ProcessingFixture {

    public static final String ORGANISM = "CnprocTestOrganism";
    public static final String ASSEMBLY = "t1";

    private ProcessingFixture() {
    }

    public static BuildSource install() throws IOException {
        // The build goes under ORGANISMS_DIR/ORGANISM/ASSEMBLY.
        File dir = new File(new File(BuildSource.ORGANISMS_DIR, ORGANISM), ASSEMBLY);
        StringBuilder bands = new StringBuilder();
        for (String chr : new String[] {"chr1", "chr2", "chrX", "chrY"}) {
            bands.append(chr).append("\t0\t500000\tp1\tgneg\n");
            bands.append(chr).append("\t500000\t1000000\tq1\tgpos50\n");
        }
        // The files are written first, because BuildSource.getOrCreate at the end reads this
        // folder.
        write(new File(dir, "cytoband.txt"), bands.toString());
        write(new File(dir, BuildSource.GENES_FILE),
                "GENE1\tNM_1\tchr1\t+\t600000\t620000\t0\t0\t1\t600000\t620000\n");
        ProductInfo.setInstance(new NexusProduct());
        PropertyStore.open(UiConstants.UI_SETTINGS_FILE);
        ProviderRegistry.setProvider(new NexusSettingsFactory());
        ProviderRegistry.getProvider().initialize();
        OptionsManager options = new OptionsManager();
        OptionsManager.setInstance(options);
        return BuildSource.getOrCreate(ORGANISM, ASSEMBLY, options);
    }

    /**
     * Removes the build, and the Organisms folder when nothing else is left in it.
     */
    public static void uninstall() {
        File organisms = new File(BuildSource.ORGANISMS_DIR);
        // Removes only this organism's folder. Other builds and the Organisms folder stay unless
        // it is now empty.
        delete(new File(organisms, ORGANISM));
        String[] left = organisms.list();
        // list() gives null when the folder is missing, so there is nothing to remove then.
        if (left != null && left.length == 0)
            organisms.delete();
    }

    /**
     * Processes the sample as the project controller does: the type's process, built for the
     * sample's build, run on it.
     */
    public static void process(ProcessSettings type, Sample sample) {
        // The process is built for the sample's own reference, not for a type-wide default.
        type.createProcess(sample.getReference()).run(sample, new NullTaskMonitor());
    }

    public static double logRatio(String chr, int probe, Random random) {
        double level = 0;
        if (chr.equals("chr1") && probe > 100 && probe < 150)
            level = 0.8;
        if (chr.equals("chr2") && probe > 50 && probe < 120)
            level = -0.9;
        // Each call draws one Gaussian with standard deviation 0.1. Files made with the same seed
        // and call order are therefore identical.
        return level + random.nextGaussian() * 0.1;
    }

    public static void write(File file, String text) throws IOException {
        // getAbsoluteFile gives bare relative names, such as the custom types file, a parent
        // folder to create.
        file.getAbsoluteFile().getParentFile().mkdirs();
        Writer out = new FileWriter(file);
        try {
            out.write(text);
        } finally {
            out.close();
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // Children are deleted first because File.delete does not remove a non-empty folder.
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }
}
