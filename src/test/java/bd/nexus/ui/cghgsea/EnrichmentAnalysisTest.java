/*
 * Runs the copy-number gene-set enrichment on a throwaway organism build and checks the scores and
 * p-values it gives. installBuild writes cytobands, twenty genes and annotations under the shared
 * organisms directory. It registers a gene-set file through SelectionStore and then creates the
 * build source. removeBuild clears the current project, deletes those files and directories, and
 * uninstalls the processing fixture. The test imports four samples with calls, runs the analysis,
 * and reads the gene-set table from both the model and the window built on it.
 */
package bd.nexus.ui.cghgsea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.bratetix.FileSpec;
import app.framework.MemoryMonitor;
import app.nexus.ProjectFixture;
import app.nexus.process.ProcessingFixture;
import app.ui.NullTaskMonitor;
import bd.bratetix.annotations.SelectionStore;
import genome.io.RegionMapper;
import nexus.data.BuildSource;
import nexus.data.Project;
import nexus.data.SampleResults;
import nexus.ui.options.OptionsManager;

import java.io.File;
import java.util.HashMap;

import org.jdesktop.swingx.JXTable;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The copy-number gene-set enrichment over the samples of a project: genes gained in every sample
 * form a set that scores high with a low p-value in the gain and sum rankings.
 */
public class EnrichmentAnalysisTest {

    /**
     * Organism name of the build that installBuild creates and removeBuild deletes again.
     */
    private static final String ORGANISM = "GseaTestOrganism";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * installBuild asserts that mkdir creates this directory, so one left behind by an earlier run
     * fails the setup.
     */
    private File geneSets = new File(SelectionStore.GENE_SETS_DIR);

    @Before
    public void installBuild() throws Exception {
        ProcessingFixture.install();
        // the launcher's memory watch, which the rank test's cache listens to
        if (MemoryMonitor.getInstance() == null)
            MemoryMonitor.install(0.9);
        // ten genes on each of chr1 and chr2, G1..G10 and G11..G20, one every 80 kb
        File dir = new File(new File(BuildSource.ORGANISMS_DIR, ORGANISM), ProcessingFixture.ASSEMBLY);
        StringBuilder bands = new StringBuilder(), genes = new StringBuilder();
        StringBuilder annotations = new StringBuilder("Symbol\tBiological Process\tCellular Component\tMolecular Function\n");
        for (String chr : new String[] {"chr1", "chr2", "chrX", "chrY"})
            bands.append(chr + "\t0\t500000\tp1\tgneg\n" + chr + "\t500000\t1000000\tq1\tgpos50\n");
        for (int i = 0; i < 20; i++) {
            // Genes sit every 80 kb and span 20 kb: G1 at 10000-30000, G5 at 330000-350000, G6 at
            // 410000, and G11..G20 repeat these starts on chr2.
            int start = 10000 + (i % 10) * 80000;
            genes.append("G" + (i + 1) + "\tNM_" + i + "\t" + (i < 10 ? "chr1" : "chr2") + "\t+\t" + start + "\t" + (start + 20000)
                    + "\t0\t0\t1\t" + start + "\t" + (start + 20000) + "\n");
            // The Biological Process column alternates by i, so G1, G3, ... get "even" and G2, G4,
            // ... get "odd"; the other two ontology columns stay empty.
            annotations.append("G" + (i + 1) + "\t" + (i % 2 == 0 ? "even" : "odd") + "\t\t\n");
        }
        ProcessingFixture.write(new File(dir, "cytoband.txt"), bands.toString());
        ProcessingFixture.write(new File(dir, BuildSource.GENES_FILE), genes.toString());
        ProcessingFixture.write(new File(dir, "annotations.txt"), annotations.toString());
        // a gene-set file: the planted set G1..G5 and a set on chr2
        File sets = folder.newFile("sets.txt");
        // chr2set is G12, G14, ..., G20: none is gained, and only G12 falls in the loss planted
        // below.
        ProcessingFixture.write(sets, "planted\tdesc\tG1\tG2\tG3\tG4\tG5\nchr2set\tdesc\tG12\tG14\tG16\tG18\tG20\n");
        assertTrue(geneSets.mkdir());
        SelectionStore store = new SelectionStore();
        store.addSelection(sets.getPath());
        store.notifyUpdate();
        // Created after the cytoband, gene and annotation files are written, so the build source
        // can read them.
        BuildSource.getOrCreate(ORGANISM, ProcessingFixture.ASSEMBLY, OptionsManager.getInstance());
    }

    @After
    public void removeBuild() {
        // Clears the current project set by the test before its build files are removed.
        Project.setCurrent(null, null);
        new File(geneSets, "selections.txt").delete();
        geneSets.delete();
        File organism = new File(BuildSource.ORGANISMS_DIR, ORGANISM);
        // Files are deleted first, because File.delete removes a directory only when it is empty.
        for (File f : new File(organism, ProcessingFixture.ASSEMBLY).listFiles())
            f.delete();
        new File(organism, ProcessingFixture.ASSEMBLY).delete();
        organism.delete();
        ProcessingFixture.uninstall();
    }

    @Test
    public void geneSetGainedInEverySampleIsEnriched() throws Exception {
        Project project = new Project(new File(folder.getRoot(), "project").getPath(), ORGANISM, ProcessingFixture.ASSEMBLY);
        Project.setCurrent(project, new NullTaskMonitor());
        // each sample gains G1..G5 (chr1, 0-400 kb); one also loses G11..G13
        for (int s = 0; s < 4; s++) {
            String name = "s" + s;
            project.importSample(new FileSpec(name, new HashMap<String, String>(), "Illumina", new HashMap<String, String>(),
                    new HashMap<String, String>(), new HashMap<String, String>()));
            // Rows are chromosome index, start, end and call: a gain on chr1 0-400000 covers
            // G1..G5 in every sample, and only s0 adds a loss on chr2 0-200000, which covers G11,
            // G12 and G13.
            int[][] calls = s == 0 ? new int[][] {{0, 0, 400000, 1}, {1, 0, 200000, -1}} : new int[][] {{0, 0, 400000, 1}};
            project.getSampleByName(name).saveRecords("calls", ProjectFixture.regions(calls), RegionMapper.INTEGER_VALUE_TYPE);
        }
        EnrichmentAnalysis analysis = new EnrichmentAnalysis(new SampleResults(project.getSamples(), null, new NullTaskMonitor()));
        analysis.runAnalysis(new NullTaskMonitor());

        // three ontology tables and one for the gene-set file, each with a score and a p-value per mode
        EnrichmentTableModel[] tables = analysis.getTables();
        assertEquals(4, tables.length);
        EnrichmentTableModel sets = tables[3];
        assertEquals("sets", sets.getName());
        // Two leading columns, the set name and its size, then a score and a p-value column for
        // each mode.
        assertEquals(2 + 2 * EnrichmentAnalysis.modeNames.length, sets.getColumnCount());
        // The row order of the two sets is not relied on; the planted row is found by its name.
        int planted = sets.getValueAt(0, 0).equals("planted") ? 0 : 1;
        assertEquals(5, sets.getValueAt(planted, 1));
        // A gain score of 1.0, since every gene of the planted set is gained in all four samples.
        assertEquals(1.0, (Double) sets.getValueAt(planted, column(sets, EnrichmentSettings.GAIN_SCORE)), 1e-9);
        assertEquals(0.0, (Double) sets.getValueAt(planted, column(sets, EnrichmentSettings.GAIN_P_VALUE)), 0.01);
        assertEquals(0.0, (Double) sets.getValueAt(planted, column(sets, EnrichmentSettings.MAX_P_VALUE)), 0.01);
        // chr2set has no gains, so its gain p-value is high, and the planted set has no losses, so
        // its loss p-value is high.
        assertTrue((Double) sets.getValueAt(1 - planted, column(sets, EnrichmentSettings.GAIN_P_VALUE)) > 0.5);
        assertTrue((Double) sets.getValueAt(planted, column(sets, EnrichmentSettings.LOSS_P_VALUE)) > 0.5);

        // the window shows the columns the options select, sorted by the Max P-Value
        GoEnrichmentWindow window = new GoEnrichmentWindow(analysis);
        JXTable table = window.getTable(3);
        // Sorted by Max P-Value, the planted set, with a max p-value near 0, comes first.
        assertEquals("planted", table.getValueAt(0, 0));
        assertTrue(table.getColumnExt(EnrichmentSettings.GAIN_P_VALUE).isVisible());
        assertTrue(!table.getColumnExt(EnrichmentSettings.GAIN_SCORE).isVisible());
    }

    /**
     * Finds a column by its exact name and throws an AssertionError naming it when there is none.
     */
    private static int column(EnrichmentTableModel model, String name) {
        for (int c = 0; c < model.getColumnCount(); c++)
            if (model.getColumnName(c).equals(name))
                return c;
        throw new AssertionError(name);
    }
}
