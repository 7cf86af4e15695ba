/*
 * Asks for a cluster count and runs k-means on the samples, using the values of one probeset or of
 * every probeset matching a gene symbol. It then shows a Kaplan-Meier plot whose groups are the
 * clusters found. actionPerformed resolves the row names and starts a BackgroundTask. Its doWork
 * builds a SubMatrix of those rows and the seed columns, then clusters the column vectors, one per
 * sample. onFinished turns each cluster into a named, colored list of sample labels, reading the
 * clusteredMatrix field that doWork assigned. The groups reach KaplanMeierPlot through a
 * ComparisonData subclass that overrides its grouping and color lookups.
 */
package norvitia.ui.action;

import app.math.clustering.EuclideanDistance;
import app.math.clustering.KMeans;
import app.math.datamatrix.Matrix;
import app.math.datamatrix.SubMatrix;
import app.math.datamatrix.Vector;
import app.bratetix.ui.KaplanMeierPlot;
import app.norvitia.Project;
import bd.norvitia.data.ComparisonData;
import app.norvitia.model.Sample;
import app.norvitia.settings.AppSettings;
import app.ui.ApplicationUi;
import app.ui.BackgroundTask;
import app.ui.DialogUtils;
import app.ui.ProgressHandler;
import app.ui.UiException;
import app.util.IntArrayList2;
import app.util.IntRange;
import app.util.Pair;
import app.util.TextUtil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * This class triggers clustering of selected groups and displays a kaplan-meier plot for clustered groups to compares survival differences
 * between obtained clusters
 */
public class ClusterAction extends AbstractAction {

    /** number of clusters */
    private int clusterCount;
    /** true if clustered probesets belong to the same gene */
    private boolean byGeneSymbol;
    /** this string is a probeset name when byGeneSymbol is false, otherwise it is a gene name */
    private String dataName;
    /** contains the all expression data */
    private Matrix<String, Sample> matrix;
    /** subset of matrix */
    private SubMatrix<String, Sample> clusteredMatrix;
    /** indices of samples to be included in clustering */
    private int[] seedIndices;
    /**
     * Formats cluster means in scientific notation with four decimals, e.g. 0.01234 becomes
     * "1.2340E-2".
     */
    private DecimalFormat pValueFormat = new DecimalFormat("0.0000E0");

    /**
     * Create a new ClusterAction
     */
    public ClusterAction(String text, boolean byGeneSymbol, String dataName, Matrix<String, Sample> matrix, int[] seedIndices) {
        super(text);
        this.byGeneSymbol = byGeneSymbol;
        this.dataName = dataName;
        this.matrix = matrix;
        this.seedIndices = seedIndices;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The prompt is pre-filled with 2 as the suggested cluster count.
        String result = JOptionPane.showInputDialog(ApplicationUi.getInstance().getFrame(), "Please enter cluster count", 2);

        // A cancelled prompt gives null, and a value that converts to 0 also ends here, so no task
        // starts.
        if (result == null || TextUtil.toInt(result) == 0) {
            return;
        }

        clusterCount = TextUtil.toInt(result);

        final List<String> names = new ArrayList<>();
        // In gene mode, the rows are every annotation entry whose "Gene Symbol" matches dataName.
        // Otherwise dataName is taken as the one row key.
        if (byGeneSymbol) {
            names.addAll(Project.getInstance().getAnnotationSource().getGenesMatching("Gene Symbol", dataName));
        } else {
            names.add(dataName);
        }

        BackgroundTask<List<Pair<Double, List<Integer>>>, Object> backgroundTask = new BackgroundTask<List<Pair<Double, List<Integer>>>, Object>() {
            @Override
            protected List<Pair<Double, List<Integer>>> doWork(ProgressHandler handler) {
                try {
                    List<String> rowKeys = matrix.rowKeys();

                    // select sub set
                    IntArrayList2 rows = new IntArrayList2();
                    // Names absent from the matrix row keys are skipped, so the subset can have
                    // fewer rows than names. Each lookup is a linear indexOf scan.
                    for (int i = 0; i < names.size(); i++) {
                        int row = rowKeys.indexOf(names.get(i));
                        if (row != -1) {
                            rows.append(row);
                        }
                    }
                    clusteredMatrix = new SubMatrix<String, Sample>(matrix, rows.toIntArray(), seedIndices);


                    // Each column vector holds one sample's values over the chosen rows, so the
                    // samples are what gets clustered.
                    final List<Vector<String>> vectors = clusteredMatrix.columnVectors();

                    // KMeans works on Integer indices, and this override maps each index back to
                    // its sample's column vector.
                    KMeans clustering = new KMeans(new EuclideanDistance()) {
                        @Override
                        protected Vector toVector(Object index) {
                            return vectors.get((Integer) index);
                        }
                    };

                    // One index per column vector is passed in. In each returned Pair, second
                    // lists the member column indices that onFinished reads.
                    IntRange indexRange = new IntRange(vectors.size());
                    return clustering.clusterWithScores(indexRange, clusterCount, handler);
                } catch (UiException e) {
                    return null;
                }
            }

            @Override
            protected void onFinished(boolean success) {
                if (success) {
                    return;
                }

                List<Pair<Double, List<Integer>>> result = getResult();
                final Map<String, List<String>> clusterNames = new HashMap<String, List<String>>();
                final Map<String, Color> clusterColors = new HashMap<String, Color>();

                // A random base hue plus i/n spaces the cluster colors evenly around the hue
                // circle. With base 0.3 and 3 clusters the hues are 0.3, 0.633 and 0.967, and
                // values above 1 wrap in getHSBColor.
                float base = (float) Math.random();
                List<Sample> samples = clusteredMatrix.columnKeys();

                for (int i = 0; i < result.size(); i++) {
                    List<String> clusteredNames = new ArrayList<String>();
                    float hue = base + ((float) i) / result.size();
                    double mean = 0;
                    int mc = 0;

                    // The mean pools every non-NaN value of every member sample across all rows.
                    // mc counts only those values, so NaNs do not pull the mean down.
                    for (int index : result.get(i).second) {
                        clusteredNames.add(samples.get(index).getLabel());
                        for (int j = 0; j < clusteredMatrix.rowCount(); j++) {
                            if (!Double.isNaN(clusteredMatrix.getValue(j, index))) {
                                mean += clusteredMatrix.getValue(j, index);
                                mc++;
                            }
                        }
                    }

                    // The number in Mean(n) is the cluster's sample count. For example, two
                    // samples with values 1.0 and NaN in one row give "Cluster 1
                    // {Mean(2)=1.0000E0}". The "Cluster i" prefix keeps the names distinct, which
                    // matters because they key both maps.
                    String clusterName = "Cluster " + (i + 1) + " {Mean(" + clusteredNames.size() + ")=" + (mc == 0 ? "NaN" : pValueFormat.format(mean / mc)) + "}";
                    clusterColors.put(clusterName, Color.getHSBColor(hue, 1, 1));
                    clusterNames.put(clusterName, clusteredNames);
                }

                // This throwaway ComparisonData only checks for a censor column. Without one no
                // plot is shown.
                if (new ComparisonData(Project.getInstance(), dataName, null).getCensorColumn() == null) {
                    return;
                }

                // The overrides return the cluster maps whatever arguments are passed, so the plot
                // groups samples by cluster, not by the data's own factors.
                ComparisonData data = new ComparisonData(Project.getInstance(), dataName, null) {
                    @Override
                    public Map<String, List<String>> getSamplesByGroup(boolean pairwise) {
                        return clusterNames;
                    }

                    @Override
                    public Map<String, Color> getColors(Set<String> names) {
                        return clusterColors;
                    }
                };

                // The plot opens only if the grouped data passes validateFactors. It is then shown
                // modal, 500 by 500, centered.
                if (KaplanMeierPlot.validateFactors(data, "KM-Plot")) {
                    KaplanMeierPlot plot = new KaplanMeierPlot(data, AppSettings.getInstance().getImageSavingSettings(), AppSettings.getInstance());
                    plot.setSize(500, 500);
                    plot.setLocation(DialogUtils.getCenteredLocation(plot));
                    plot.setModal(true);
                    plot.setVisible(true);
                    plot.toFront();
                }
            }
        };

        backgroundTask.start(false);
    }
}
