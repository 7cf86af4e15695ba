/*
 * Clusters the samples shown in the results view and lets the user turn the outcome into
 * sample-to-cluster assignments. The four factory methods create instances whose name is also the
 * algorithm name passed to ClusteringSettings. run must come first: it stores the entries, the
 * probe matrix from ProbeMatrixBuilder and the clustering result in fields. The showResults
 * methods then read those fields to build a heatmap panel and open a dialog, and after it returns
 * they map each sample to the index of its cluster.
 */
package bd.nexmeth.cluster;

import genome.valregs.GenomicRange;
import app.math.DoubleVector;
import app.math.datamatrix.Matrix;
import app.math.datamatrix.TransposedMatrix;
import bd.bratetix.clustering.ClusterModel;
import bd.bratetix.clustering.ClusterTree;
import bd.bratetix.clustering.ui.ClusterSelection;
import bd.bratetix.clustering.ui.ClusteringDialog;
import bratetix.settings.ClusteringSettings;
import bd.bratetix.ui.continuous.HeatMapGrid;
import bd.norvitia.ui.results.ListLabelProvider;
import bd.norvitia.ui.results.ClusterChartPanel;
import bd.nexus.cluster.AbstractClusterAlgorithm;
import nexus.data.Sample;
import app.nexus.ui.ResultsViewController;
import nexus.ui.options.OptionsManager;
import app.ui.ApplicationUi;
import app.ui.ColorLookup;
import app.ui.ColorMap;
import app.ui.DialogUtils;
import app.ui.GradientColorMap;
import app.ui.InputField;
import app.ui.MatrixTableData;
import app.ui.SubProgress;
import app.ui.TableData;
import app.ui.UiException;
import app.util.AppException;
import app.util.Pair;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.event.ChangeListener;

public class ClusterMethod extends AbstractClusterAlgorithm
{


    /**
     * Parameter key that only kMeans adds, so run passes a cluster count only for that variant.
     */
    private static final String
        CLUSTER_COUNT_KEY = "Cluster Count";
    /**
     * Set by run: the cluster tree and the number stored with it, both handed to ClusterModel when
     * results are shown.
     */
    private Pair<ClusterTree, Double> result;
    /**
     * Set by run: probe values, with probes sorted by location as rows and samples as columns.
     */
    private Matrix<GenomicRange,Sample> sampleDistances;


    public static ClusterMethod kMeans() {
        ClusterMethod method = new ClusterMethod("K-Means");
        method.parameters.addProperty(CLUSTER_COUNT_KEY, 5);
        return method;
    }

    public static ClusterMethod averageHierarchical() {
        return new ClusterMethod("Average Hierarchical");
    }

    public static ClusterMethod completeHierarchical() {
        return new ClusterMethod("Complete (Max) Hierarchical");
    }

    public static ClusterMethod singleHierarchical() {
        return new ClusterMethod("Single (Min) Hierarchical");
    }

    /**
     * Private, so instances come only from the four factories.
     */
    private ClusterMethod(String name) { super(name); }

    @Override
    public void run(ResultsViewController controller, InputField progress) throws UiException {
        items = controller.getEntries();
        ClusteringSettings settings = new ClusteringSettings();
        settings.setMetric("Euclidean");
        settings.setAlgorithm(getName());
        if (parameters.hasProperty(CLUSTER_COUNT_KEY)) { settings.setClusterCount((Integer) parameters.getValue(CLUSTER_COUNT_KEY)); }

        progress.setText("Loading probe data");
        try {
            // Loading covers the SubProgress range starting at 0.0 and clustering the one starting
            // at 0.5; an IOException from reading probe data is rethrown as AppException.
            sampleDistances = ProbeMatrixBuilder.buildProbeMatrix(items, new SubProgress(progress, 0.0, 0.5));
        } catch (IOException ex) { throw new AppException(ex); }

        progress.setText("Computing clusters");
        // columnVectors gives one vector per sample, so the samples, not the probes, are clustered
        // by Euclidean distance.
        result = settings.cluster(sampleDistances.columnVectors(), new SubProgress(progress, 0.5, 0.5));
    }

    /**
     * Uses the selection dialog path; showResults is not called here.
     */
    @Override
    public Map<Sample,Integer> getAssignments() { return showResultsWithSelection(); }

    public Map<Sample,Integer> showResults() {
        TableData rawData = new MatrixTableData(sampleDistances, createHeatmapPainter(sampleDistances));
        ColorLookup colors = createColorMap();
        HeatMapGrid<Sample> heatmap = new HeatMapGrid<Sample>(colors, rawData.getColumns(), Collections.emptyList(), 0);
        ClusterChartPanel<GenomicRange,Sample> resultsPanel = new ClusterChartPanel<GenomicRange,Sample>(rawData, heatmap, null,
            new ListLabelProvider(rawData.getColumns()), new ListLabelProvider(rawData.getRows()));
        resultsPanel.addClustering(new ClusterModel(result.first, result.second), true);
        // The dialog is modal, so setVisible blocks until the user closes it, and the cluster list
        // read next reflects any changes made there.
        new ClusterResultDialog(resultsPanel).setVisible(true);
        List<Pair<Set<Integer>,Color>> clusters = resultsPanel.getClusterList();
        Map<Sample,Integer> assignments = new HashMap<Sample,Integer>();
        // Cluster position i becomes the assignment value and each member index is looked up in
        // items; a sample in no cluster is left out, and one in several clusters keeps the last
        // index.
        for (int i=0; i<clusters.size(); i++) {
            for (int item : clusters.get(i).first) { assignments.put(items.get(item), i); }
        }
        return assignments;
    }

    public Map<Sample,Integer> showResultsWithSelection() {
        // Transposing puts samples on the rows, matching the heatmap built from the rows and the
        // secondary clustering read after the dialog.
        TransposedMatrix<Sample,GenomicRange> transposed = TransposedMatrix.transpose(sampleDistances);
        TableData rawData = new MatrixTableData(transposed, createHeatmapPainter(transposed));
        ColorLookup colors = createColorMap();
        HeatMapGrid<Sample> heatmap = new HeatMapGrid<Sample>(colors, rawData.getRows(), Collections.emptyList(), 1);
        ClusterChartPanel<Sample,GenomicRange> resultsPanel = new ClusterChartPanel<Sample,GenomicRange>(
            rawData, null, heatmap, new ListLabelProvider(rawData.getColumns()),
            new ListLabelProvider(rawData.getRows()));
        resultsPanel.setClustering(new ClusterModel(result.first, result.second), true);

        ClusterSelectionCallbacks callbacks = new ClusterSelectionCallbacks(resultsPanel, heatmap);
        new ClusteringDialog<Sample>(ApplicationUi.getInstance().getFrame(), callbacks,
            getName(), distances, Collections.EMPTY_LIST, OptionsManager.getInstance().getLayoutOptions()).setVisible(true);
        // Saves the shared options once the dialog returns; the dialog was given their layout
        // options.
        OptionsManager.getInstance().saveOptions(false);

        // Read from the secondary clustering, which the dialog's listeners follow; the mapping
        // below works as in showResults.
        List<Pair<Set<Integer>,Color>> clusters = resultsPanel.getSecondaryClusterList();
        Map<Sample,Integer> assignments = new HashMap<Sample,Integer>();
        for (int i=0; i<clusters.size(); i++) {
            for (int item : clusters.get(i).first) { assignments.put(items.get(item), i); }
        }
        return assignments;
    }

    private ColorLookup createColorMap() {
        // The two-level map, keyed by type and then value, is fetched once, and every later lookup
        // reads that same map object.
        final Map<String,Map<String,Color>> colors = ResultsViewController.getInstance().getSelectionTracker().getColorMap();
        return new ColorLookup() {
            @Override
            public Color lookup(String type, String value) { return colors.get(type).get(value); }
        };
    }

    private ColorMap createHeatmapPainter(Matrix matrix) {
        DoubleVector rawValues = new DoubleVector(matrix);
        Color minColor = Color.RED, maxColor = Color.GREEN;
        // Red, black, green and white are passed with the matrix mean, the square root of its
        // sumOfSquares and 2.0, so the gradient depends on the whole matrix.
        return new GradientColorMap(minColor, Color.BLACK, maxColor, Color.WHITE, rawValues.mean, Math.sqrt(rawValues.sumOfSquares()), 2.0);
    }

    /**
     * Modal dialog, since the true flag to JDialog makes setVisible block; it is sized by
     * DialogUtils from 0.5 and 0.7 and centred over the main frame.
     */
    private static class ClusterResultDialog extends JDialog { public ClusterResultDialog(ClusterChartPanel results) {
        super(ApplicationUi.getInstance().getFrame(), "Clustering Result", true);
        getContentPane().add(results);
        setSize(DialogUtils.getClampedDialogSize(0.5, 0.7));
        setLocation(DialogUtils.getCenteredOverLocation(ApplicationUi.getInstance().getFrame(), this));
    }}

    // Callbacks to support ClusteringDialog
    private class ClusterSelectionCallbacks implements ClusterSelection {
        private ClusterChartPanel<Sample, GenomicRange> resultsPanel;
        private HeatMapGrid<Sample> continuousPainter;
        /**
         * Labels currently shown by the heatmap, kept without duplicates.
         */
        private List<String> selectedSampleNames;

        private ClusterSelectionCallbacks(ClusterChartPanel<Sample, GenomicRange> results, HeatMapGrid<Sample> painter) {
            resultsPanel = results;
            continuousPainter = painter;
            selectedSampleNames = new ArrayList<String>();
        }

        @Override
        public Set<String> getLabels() { return ResultsViewController.getInstance().getSelectionTracker().getColorMap().keySet(); }

        @Override
        public List<Set<Integer>> getClusters() {
            // Only the member index sets are returned; colors are dropped.
            List<Pair<Set<Integer>,Color>> clusters = resultsPanel.getSecondaryClusterList();
            List<Set<Integer>> result = new ArrayList<Set<Integer>>();
            for (Pair<Set<Integer>,Color> cluster : clusters) { result.add(cluster.first); }
            return result;
        }

        @Override
        public void setLabelSelected(String label, boolean set) {
            // A label is added only when absent, and removing an absent one changes nothing; the
            // full list is then handed to the heatmap on every call.
            boolean exists = selectedSampleNames.contains(label);
            if (set) {
                if (!exists) { selectedSampleNames.add(label); }
            } else { selectedSampleNames.remove(label); }
            continuousPainter.setLabels(selectedSampleNames);
        }

        @Override
        public JComponent getComponent() { return resultsPanel; }

        /**
         * Listeners follow the secondary clustering, the one read for assignments.
         */
        @Override
        public void addListener(ChangeListener cl) { resultsPanel.getSecondaryClustering().addChangeListener(cl); }

        @Override
        public void removeListener(ChangeListener cl) { throw new UnsupportedOperationException("Not supported yet."); }
    }

}
