/*
 * Checks the expression comparison results end to end on a fixture of processed arrays. It covers
 * the t-test of group A against group B, the results table model built from it, the false
 * discovery rate adjustment and the windowed test. It also covers heat map averages, clustering,
 * and gene set enrichment in both the dialog and the calculator. Before each test the fixture adds
 * four arrays and processes them. The helpers build the A versus B comparison, run ComparisonTask,
 * and wrap the project's probe values as a matrix. The enrichment tests create
 * SelectionStore.GENE_SETS_DIR themselves and delete it again in a finally block.
 */
package bd.norvitia.ui.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.bratetix.Attributes;
import app.bratetix.ValueSelectionModel;
import app.bratetix.data.Comparison;
import app.bratetix.data.FactorValue;
import app.bratetix.data.FactorValues;
import app.math.datamatrix.DenseMatrix;
import app.math.datamatrix.KeyMappedMatrix;
import app.math.datamatrix.Matrix;
import app.norvitia.ExpressionFixture;
import app.norvitia.Project;
import app.norvitia.model.Sample;
import app.norvitia.settings.AppSettings;
import app.ui.GradientColorMap;
import app.ui.NullTaskMonitor;
import app.util.AppException;
import app.util.Pair;
import bd.bratetix.annotations.AnnotationFile;
import bd.bratetix.annotations.GeneSetMappings;
import bd.bratetix.annotations.SelectionStore;
import bd.bratetix.clustering.ClusterTree;
import bd.norvitia.analysis.comparison.ComparisonTask;
import bd.norvitia.data.ComparisonResult;
import bd.norvitia.data.ComparisonSettings;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.jdesktop.swingx.JXTable;

public class ComparisonResultsTest {

    @Rule
    public ExpressionFixture fixture = new ExpressionFixture();

    private Project project;

    @Before
    public void processFourArrays() throws Exception {
        project = fixture.project;
        fixture.addFourArrays();
        fixture.processArrays();
    }

    /**
     * Each side is defined by its value of the single Group factor, A on the left and B on the
     * right; the name "A vs B" later shows up in the table header.
     */
    private static Comparison aVersusB() {
        String[] factors = { "Group" };
        FactorValues left = new FactorValues(factors);
        left.addValue(new FactorValue("Group", "A"));
        FactorValues right = new FactorValues(factors);
        right.addValue(new FactorValue("Group", "B"));
        Comparison c = new Comparison(left, right, Comparison.TYPE_SINGLE);
        c.setName("A vs B");
        return c;
    }

    private ComparisonResult compare(Comparison c) {
        // analyze calls doWork directly in the test thread and returns its result.
        var task = new ComparisonTask(project, Arrays.asList(c), new int[] { 0, 1, 2, 3, 4, 5 }) {
            ComparisonResult analyze() {
                return doWork(new NullTaskMonitor());
            }
        };
        return task.analyze();
    }

    private Matrix<Attributes, Sample> probeMatrix() {
        // Rows are the probe attributes of the probe index, and columns are the samples of the
        // model's sample map, looked up through String keys.
        return new KeyMappedMatrix<Attributes, Sample, String>(project.getModel().getSampleMap(),
                project.getProbeAnnotations().getProbeIndex().asRowViewMap());
    }

    @Test
    public void theResultsTableShowsTheSignificantProbesOfAComparison() {
        ComparisonResult result = compare(aVersusB());
        // A single comparison gives one group; in the fixture the first probe changes by a fold
        // change above 3 with a p-value below 0.05.
        assertEquals(1, result.getGroupCount());
        assertTrue(result.getFoldChange(0, 0) > 3);
        assertTrue(result.getPValue(0, 0) < 0.05);

        // Probe P0 alone changes by more than a fold change of 2 (in log2).
        ResultsDataModel model = new ResultsDataModel(result, null,
                new ComparisonSettings(0.01, 2, ComparisonResult.NONE, false, 200));
        assertEquals(1, model.getRowCount());
        assertEquals("P0", model.getValueAt(0, ResultsDataModel.PROBE_COLUMN));
        // Column 3 is titled with the comparison's name followed by "(1:1)", and the one remaining
        // row starts out selected.
        assertEquals("A vs B (1:1)", model.getColumnName(3));
        assertEquals(0, model.getSelectedRows()[0]);

        model.setShowAll(true);
        // Showing all rows brings back every one of the six probes, whatever the thresholds.
        assertEquals(6, model.getRowCount());
    }

    @Test
    public void theFalseDiscoveryRateAdjustsThePValuesOfTheTestedProbes() {
        // S1, S2 of group A against S3, S4 of group B; P2 is flat and has no p-value.
        List<Sample> samples = project.getModel().getSamples(Arrays.asList("S1", "S2", "S3", "S4"));
        // P0 jumps from about 1 to about 5; P1 and P3 shift by smaller amounts; P2 is 3
        // everywhere, has no variance and so gets no p-value.
        Matrix<String, Sample> matrix = new DenseMatrix<String, Sample>(Arrays.asList("P0", "P1", "P2", "P3"), samples,
                new double[][] { { 1, 1.1, 5, 5.2 }, { 1, 2, 1.5, 2.5 }, { 3, 3, 3, 3 }, { 1, 1.3, 2, 2.6 } });
        ComparisonResult result = new ComparisonResult(matrix, Arrays.asList(aVersusB()),
                new ComparisonSettings(0.05, 0, ComparisonResult.NONE, false, 200));
        // Without any correction, P3 is not significant at 0.05, which is reported as 0.
        assertEquals(0, result.getSignificance(0, 3, 0, 0.05));

        // Benjamini-Hochberg over the three tested probes scales the p-value of rank r by 3 / r.
        result.updateSettings(new ComparisonSettings(0.05, 0, ComparisonResult.FDR_BENJAMINI_HOCHBERG, false, 200));
        // Ranked by raw p-value among the three tested probes, P0 comes first and is tripled, P3
        // comes second and is multiplied by 1.5, and P1 comes last and keeps its value.
        assertEquals(3 * result.getRawPValue(0, 0), result.getPValue(0, 0), 1e-12);
        assertEquals(1.5 * result.getRawPValue(0, 3), result.getPValue(0, 3), 1e-12);
        assertEquals(result.getRawPValue(0, 1), result.getPValue(0, 1), 1e-12);
        assertTrue(Double.isNaN(result.getPValue(0, 2)));
        // After the adjustment P0 is reported as -1, while P3 still gives 0.
        assertEquals(-1, result.getSignificance(0, 0, 0, 0.05));
        assertEquals(0, result.getSignificance(0, 3, 0, 0.05));
    }

    @Test
    public void aWindowHoldingOneProbeGivesItsOwnTTest() {
        List<Sample> samples = project.getModel().getSamples(Arrays.asList("S1", "S2", "S3", "S4"));
        // With one probe only, the windowed run (fourth setting true) has nothing to pool, so its
        // raw p-value must equal that of the plain run.
        Matrix<String, Sample> matrix = new DenseMatrix<String, Sample>(Arrays.asList("P3"), samples,
                new double[][] { { 1, 1.3, 2, 2.6 } });
        ComparisonResult tTest = new ComparisonResult(matrix, Arrays.asList(aVersusB()),
                new ComparisonSettings(0.05, 0, ComparisonResult.NONE, false, 200));
        ComparisonResult windowed = new ComparisonResult(matrix, Arrays.asList(aVersusB()),
                new ComparisonSettings(0.05, 0, ComparisonResult.NONE, true, 200));
        assertEquals(tTest.getRawPValue(0, 0), windowed.getRawPValue(0, 0), 1e-12);
    }

    @Test
    public void theHeatMapAveragesTheSamplesOfEachFactorValue() {
        Matrix<Attributes, Sample> matrix = probeMatrix();
        // Grouping by the Group factor gives two heat map columns over the six probe rows. Their
        // order is not fixed, so a finds the A column by its label.
        ValueSelectionModel<Sample> groups = new ValueSelectionModel<Sample>("Sample Factors", matrix.columnKeys());
        groups.selectValue("Group");
        HeatMapModel model = new HeatMapModel(matrix, groups,
                new GradientColorMap(Color.RED, Color.BLACK, Color.GREEN, Color.GRAY, 0, 1, 1));
        assertEquals(6, model.getRowCount());
        assertEquals(2, model.getColumnCount());
        int a = model.getColumnValue(0).toString().startsWith("A") ? 0 : 1;
        double mean = 0;
        // The expected value averages probe 0 over the A samples, halving each value since group A
        // holds two samples.
        for (Sample s : matrix.columnKeys())
            if ("A".equals(s.getAttribute("Group")))
                mean += matrix.getValue(0, matrix.columnKeys().indexOf(s)) / 2;
        assertEquals(mean, model.getValue(0, a), 1e-9);
        assertTrue(model.getValue(0, a) > model.getValue(0, 1 - a));
    }

    @Test
    public void clusteringJoinsEverySampleAndEveryProbe() throws Exception {
        Matrix<Attributes, Sample> matrix = probeMatrix();
        // Clustering the samples must give a tree with the four arrays as leaves, and clustering
        // the genes one with the six probes.
        Pair<ClusterTree, Double> samples = AppSettings.getInstance().getClusteringSettings()
                .clusterSamples(matrix, new NullTaskMonitor());
        assertNotNull(samples.first);
        assertEquals(4, samples.first.getLeafArray().length);
        Pair<ClusterTree, Double> probes = AppSettings.getInstance().getClusteringSettings()
                .clusterGenes(matrix, new NullTaskMonitor());
        assertEquals(6, probes.first.getLeafArray().length);
    }

    @Test
    public void theEnrichmentDialogListsTheTermsOfTheSelectedProbesByPValue() throws Exception {
        // A tab-separated annotation whose header names the Probe column; P0 and P1 belong to
        // "growth", and P2 to P5 to "rest".
        GeneSetMappings mappings = new AnnotationFile("Probe\tGene Symbol\tBiological Process\n"
                + "P0\tG0\tgrowth\nP1\tG1\tgrowth\nP2\tG2\trest\nP3\tG3\trest\nP4\tG4\trest\nP5\tG5\trest\n",
                "Probe").loadMappings(new NullTaskMonitor());
        EnrichmentDialog dialog = new EnrichmentDialog(mappings, project.getModel().getSampleMap().rowKeys()) {
            @Override
            protected void onRowSelected(String title, String selected, Map<String, Set<String>> groupMappings,
                    Set<String> names, JDialog dialog) {
            }

            // the window itself needs a screen; the tables are built and sorted before it opens
            @Override
            public Dialog showInDialogScaled(Window parent, double wScale) {
                return null;
            }

            @Override
            public void showDialog(boolean modal) {
            }
        };
        // The selection P2, P0, P1 spans both terms, so the first table has two rows, and "growth"
        // is expected first.
        dialog.show(null, new HashSet<String>(Arrays.asList("P2", "P0", "P1")));
        JXTable table = dialog.getTable(0);
        assertEquals(2, table.getRowCount());
        assertEquals("growth", table.getValueAt(0, 0));
    }

    @Test
    public void enrichmentWithoutGeneSetsScoresNoTerm() {
        // No gene set folder exists during this test, so the result is not null but has no row
        // names.
        EnrichmentCalculator calculator = new EnrichmentCalculator(aVersusB(), project.getModel().getEnabledSamples(),
                new int[] { 0, 1, 2, 3, 4, 5 });
        EnrichmentCalculator.EnrichmentResult result = calculator.enrich(new NullTaskMonitor());
        assertNotNull(result);
        assertTrue(result.rowNames.isEmpty());
    }

    @Test
    public void enrichmentScoresASelectedGeneSetAndRefusesAnUnprocessedSample() throws Exception {
        // mkdir must succeed, so the folder must not exist when the test starts; the finally block
        // removes both files and then the folder.
        File dir = new File(SelectionStore.GENE_SETS_DIR);
        assertTrue(dir.mkdir());
        // A single set named "Varied", described as "five genes", holding G0 to G4; selections.txt
        // lists the sets file by its absolute path.
        File sets = fixture.write(new File(dir, "MySets.txt"), "Varied\tfive genes\tG0\tG1\tG2\tG3\tG4\n");
        File selections = fixture.write(new File(dir, "selections.txt"), sets.getAbsolutePath() + "\n");
        int[] probes = { 0, 1, 2, 3, 4, 5 };
        try {
            List<Sample> samples = project.getModel().getEnabledSamples();
            EnrichmentCalculator.EnrichmentResult result = new EnrichmentCalculator(aVersusB(), samples, probes)
                    .enrich(new NullTaskMonitor());
            // One row for the selected file, named without its extension, and one column for its
            // set. Five genes match both through the annotation and in the user set, giving one
            // score.
            assertEquals(Arrays.asList("MySets"), result.rowNames);
            assertEquals(Arrays.asList("Varied"), result.colNames);
            assertEquals(5, result.annotationSets.get(0).size());
            assertEquals(5, result.userSets.get("MySets").get("Varied").size());
            assertEquals(1, result.scores[0].length);

            // S5 is given the value A so that it falls into the comparison, but it has never been
            // processed, so enrich must refuse it with a message that names it.
            project.getModel().setFactorValue("S5", "Group", "A");
            List<Sample> withUnprocessed = new ArrayList<Sample>(samples);
            withUnprocessed.add(new Sample(project.getModel(), "S5"));
            try {
                new EnrichmentCalculator(aVersusB(), withUnprocessed, probes).enrich(new NullTaskMonitor());
                fail();
            } catch (AppException e) {
                assertEquals("S5 has not been processed.", e.getMessage());
            }
        } finally {
            sets.delete();
            selections.delete();
            dir.delete();
        }
    }

    @Test
    public void enrichmentScoresDoNotDependOnTheOrderOfTheSelectedProbes() throws Exception {
        File dir = new File(SelectionStore.GENE_SETS_DIR);
        assertTrue(dir.mkdir());
        // The set holds G1, G3, G4 and G5; probe indices 1 to 5, passed in two different orders,
        // must give the same score.
        File sets = fixture.write(new File(dir, "MySets.txt"), "Some\tfour genes\tG1\tG3\tG4\tG5\n");
        File selections = fixture.write(new File(dir, "selections.txt"), sets.getAbsolutePath() + "\n");
        try {
            List<Sample> samples = project.getModel().getEnabledSamples();
            double[][] inOrder = new EnrichmentCalculator(aVersusB(), samples, new int[] { 1, 2, 3, 4, 5 })
                    .enrich(new NullTaskMonitor()).scores;
            double[][] swapped = new EnrichmentCalculator(aVersusB(), samples, new int[] { 2, 1, 3, 4, 5 })
                    .enrich(new NullTaskMonitor()).scores;
            assertEquals(inOrder[0][0], swapped[0][0], 1e-9);
        } finally {
            sets.delete();
            selections.delete();
            dir.delete();
        }
    }
}
