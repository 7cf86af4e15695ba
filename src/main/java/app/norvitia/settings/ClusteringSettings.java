/*
 * Holds three clustering configurations (one for samples, two for probe sets) plus a row-count
 * threshold that picks between the two probe configurations, and saves them to and restores them
 * from nested maps. setMap reads each stored algorithm and metric through TextMapFile together
 * with the library's allowed names and the current value. Sample clustering gets the matrix's
 * column vectors and the sample configuration. Gene clustering gets row vectors and the
 * configuration chosen by size. weightByKeys computes sample distances over only the rows that
 * have weights.
 */
package app.norvitia.settings;

import app.io.MapHolder;
import app.io.TextMapFile;
import app.math.datamatrix.ArrayVector;
import app.math.datamatrix.Matrix;
import app.math.datamatrix.SubMatrix;
import app.math.datamatrix.VectorMath;
import app.bratetix.Attributes;
import bd.bratetix.clustering.ClusterTree;
import app.norvitia.model.Sample;
import app.ui.InputField;
import app.ui.UiException;
import app.util.ArrayUtils;
import app.util.IntArrayList2;
import app.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ClusteringSettings implements MapHolder {

  private static final String ALGORITHM_KEY = "Algorithm";
  private static final String METRIC_KEY = "Metric";
  private static final String CLUSTERS_KEY = "Clusters";
  private static final String THRESHOLD_KEY = "Probe Large Small Threshold";
  private static final String SAMPLE_CLUSTERING_KEY = "Sample Clustering";
  private static final String SMALL_PROBE_CLUSTERING_KEY = "Small Probe Set Clustering";
  private static final String LARGE_PROBE_CLUSTERING_KEY = "Large Probe Set Clustering";

  private bratetix.settings.ClusteringSettings sampleClustering = new bratetix.settings.ClusteringSettings();
  /**
   * Large probe sets default to K-Means, while the other two use the library's default algorithm.
   */
  private bratetix.settings.ClusteringSettings largeProbeClustering = new bratetix.settings.ClusteringSettings("K-Means");
  private bratetix.settings.ClusteringSettings smallProbeClustering = new bratetix.settings.ClusteringSettings();
  /**
   * Defaults to 500, so a 500-row matrix still uses the small-probe settings and a 501-row matrix
   * uses the large ones.
   */
  private int threshold = 500;

  public bratetix.settings.ClusteringSettings getSampleClusteringSettings() {
    return sampleClustering;
  }

  public bratetix.settings.ClusteringSettings getLargeProbeClusteringSettings() {
    return largeProbeClustering;
  }

  public bratetix.settings.ClusteringSettings getSmallProbeClusteringSettings() {
    return smallProbeClustering;
  }

  public int getThreshold() {
    return threshold;
  }

  public void setThreshold(int threshold) {
    this.threshold = threshold;
  }

  // Matrices with more rows than the threshold use the large probe set settings.
  public bratetix.settings.ClusteringSettings chooseClusteringSettings(Matrix<Attributes, Sample> matrix) {
    if (matrix.rowCount() > threshold) {
      return getLargeProbeClusteringSettings();
    }
    return getSmallProbeClusteringSettings();
  }

  @Override
  public Map<String, Object> getMap() {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put(SAMPLE_CLUSTERING_KEY, toMap(sampleClustering));
    map.put(SMALL_PROBE_CLUSTERING_KEY, toMap(smallProbeClustering));
    map.put(LARGE_PROBE_CLUSTERING_KEY, toMap(largeProbeClustering));
    map.put(THRESHOLD_KEY, threshold);
    return map;
  }

  /**
   * Only algorithm, metric and cluster count are stored, so any other state of the library
   * settings object is not persisted.
   */
  private Map<String, Object> toMap(bratetix.settings.ClusteringSettings clusting) {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put(ALGORITHM_KEY, clusting.getAlgorithm());
    map.put(METRIC_KEY, clusting.getMetric());
    map.put(CLUSTERS_KEY, clusting.getClusterCount());
    return map;
  }

  private void applyClusteringSettings(Object map, bratetix.settings.ClusteringSettings clust) {
    // A missing or non-map entry leaves that configuration unchanged rather than failing the whole
    // load.
    if ((map == null) || !(map instanceof Map<?, ?>)) {
      return;
    }
    Map<?, ?> settingsMap = (Map<?, ?>) map;
    // The allowed names come from the library's arrays and are handed to TextMapFile alongside the
    // current value as the fallback argument.
    Set<String> algs = new HashSet<String>(Arrays.asList(bratetix.settings.ClusteringSettings.algorithms));
    Set<String> metrics = new HashSet<String>(Arrays.asList(bratetix.settings.ClusteringSettings.metrics));

    clust.setAlgorithm(TextMapFile.getString(settingsMap, ALGORITHM_KEY, algs, clust.getAlgorithm()));
    clust.setMetric(TextMapFile.getString(settingsMap, METRIC_KEY, metrics, clust.getMetric()));
    clust.setClusterCount(TextMapFile.getInt(settingsMap, CLUSTERS_KEY, clust.getClusterCount()));
  }

  @Override
  public void setMap(Map aMap) {
    if (aMap != null) {
      applyClusteringSettings(aMap.get(SAMPLE_CLUSTERING_KEY), sampleClustering);
      applyClusteringSettings(aMap.get(SMALL_PROBE_CLUSTERING_KEY), smallProbeClustering);
      applyClusteringSettings(aMap.get(LARGE_PROBE_CLUSTERING_KEY), largeProbeClustering);
      // The threshold is read from the top-level map, not from a sub-map, which matches where
      // getMap writes it.
      threshold = TextMapFile.getInt(aMap, THRESHOLD_KEY, threshold);
    }
  }

  public Pair<ClusterTree, Double> clusterSamples(Matrix<Attributes, Sample> matrix, InputField inp) throws UiException {
    return getSampleClusteringSettings().cluster(matrix.columnVectors(), inp);
  }

  public <T> double[] weightByKeys(Matrix<T, Sample> matrix, Map<T, Double> weights) {
    // Only rows whose keys appear in weights are kept. subKeys and subWeights are filled in the
    // same index order, so each weight lines up with its row. For example, rows [a, b, c] with
    // weights for a and c give a two-row submatrix whose weights are fetched by key.
    IntArrayList2 indices = VectorMath.indicesOf(matrix.rowKeys(), weights.keySet());

    Matrix<T, Sample> subMatrix =
        new SubMatrix<T, Sample>(matrix, indices.toIntArray(), ArrayUtils.range(matrix.columnCount()));
    double[] subWeights = new double[indices.size()];
    ArrayList<T> subKeys = new ArrayList<T>(indices.size());
    for (int i = 0; i < indices.size(); i++) {
      T key = matrix.rowKeys().get(indices.get(i));
      subKeys.add(key);
      subWeights[i] = weights.get(key);
    }
    ArrayVector<T> sv = new ArrayVector<T>(subWeights, subKeys);
    // Distances are between sample columns of the reduced matrix, weighted per row by sv, and
    // always use the sample settings.
    return getSampleClusteringSettings().distances(subMatrix.columnVectors(), sv);
  }

  public Pair<ClusterTree, Double> clusterGenes(Matrix<Attributes, Sample> matrix, InputField inp)
      throws UiException {
    // Gene clustering works on rows, so the row count of this matrix decides which probe-set
    // configuration is used.
    return chooseClusteringSettings(matrix).cluster(matrix.rowVectors(), inp);
  }

}
