/*
 * Builds vectors from rows of doubles and clusters them through ClusteringSettings. The resulting
 * tree is wrapped in a ClusterModel and cut at a threshold into sets of row indices; these are
 * compared as sets of sets, so their order does not matter. Join heights are worked by hand for
 * single and average linkage with squared Euclidean distances. Distances are checked for Pearson
 * correlation and for rows with NaN gaps. A cancelled monitor must stop each algorithm, and
 * unknown algorithm or metric names must be refused.
 */
package app.math.clustering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.math.datamatrix.ArrayVector;
import app.math.datamatrix.Vector;
import app.ui.NullTaskMonitor;
import app.ui.UiException;
import app.util.AppException;
import bd.bratetix.clustering.ClusterModel;
import bd.bratetix.clustering.ClusterTree;
import bratetix.settings.ClusteringSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The algorithms and metrics the clustering settings offer that ClusterModelTest does not run
 * (complete linkage and k-means with the Euclidean metric).
 */
public class ClusteringAlgorithmsTest {

    /**
     * NaN marks a missing value in a row.
     */
    private static final double NaN = Double.NaN;

    /**
     * Every row gets the column keys c0, c1, ..., so rows of equal length share the same keys.
     */
    private static List<Vector<String>> vectors(double[]... rows) {
        List<Vector<String>> result = new ArrayList<Vector<String>>();
        for (double[] row : rows) {
            List<String> keys = new ArrayList<String>();
            for (int i = 0; i < row.length; i++)
                keys.add("c" + i);
            result.add(new ArrayVector<String>(row, keys));
        }
        return result;
    }

    private static ClusterModel cluster(String algorithm, String metric, List<Vector<String>> data) throws Exception {
        ClusteringSettings settings = new ClusteringSettings(algorithm);
        settings.setMetric(metric);
        // cluster returns a pair, and only its first part, the tree, is used.
        ClusterTree tree = settings.cluster(data, new NullTaskMonitor()).first;
        return new ClusterModel(tree, 0);
    }

    private static Set<Set<Integer>> clusters(ClusterModel model, double threshold) {
        // The threshold must be set before getClusters, which reads the cut at the current
        // threshold.
        model.setThreshold(threshold);
        return new HashSet<Set<Integer>>(model.getClusters());
    }

    private static Set<Set<Integer>> sets(Integer[]... sets) {
        Set<Set<Integer>> result = new HashSet<Set<Integer>>();
        for (Integer[] set : sets)
            result.add(new HashSet<Integer>(Arrays.asList(set)));
        return result;
    }

    @Test
    public void singleAndAverageLinkageJoinAtTheirOwnHeights() throws Exception {
        // Points 0, 1, 3 and 7 on a line; the Euclidean metric gives squared distances.
        List<Vector<String>> points = vectors(new double[] {0, 0}, new double[] {1, 0}, new double[] {3, 0},
                new double[] {7, 0});
        // Single: {0,1} at 1, 3 joins at 4 (to 1), 7 at 16 (to 3).
        ClusterModel single = cluster(ClusteringSettings.singleHierarchical, ClusteringSettings.euclidean, points);
        // The last join links 7 to 3 at (7 - 3)^2 = 16, so the root sits at that height.
        assertEquals(16, single.getTree().getRoot().getValue().height, 1e-9);
        // At 4.5 the join at 4 is kept and the one at 16 is cut, so point 3 stays alone.
        assertEquals(sets(new Integer[] {0, 1, 2}, new Integer[] {3}), clusters(single, 4.5));
        // Average: 3 joins {0,1} at (9 + 4) / 2, 7 joins at (49 + 36 + 16) / 3.
        ClusterModel average = cluster(ClusteringSettings.averageHierarchical, ClusteringSettings.euclidean, points);
        // 101/3 is about 33.7, above the single-linkage root, because averages count the farther
        // points too.
        assertEquals(101 / 3.0, average.getTree().getRoot().getValue().height, 1e-9);
        // The join at 6.5 is above 4.5 and is cut; at a threshold equal to its height it is kept,
        // so a join exactly at the threshold counts as inside.
        assertEquals(sets(new Integer[] {0, 1}, new Integer[] {2}, new Integer[] {3}), clusters(average, 4.5));
        assertEquals(sets(new Integer[] {0, 1, 2}, new Integer[] {3}), clusters(average, 6.5));
    }

    @Test
    public void pearsonCorrelationGroupsProfilesByTheirShape() throws Exception {
        // The default settings: average linkage on 1 - r.
        List<Vector<String>> profiles = vectors(new double[] {1, 2, 3}, new double[] {10, 20, 30},
                new double[] {3, 2, 1}, new double[] {30, 20, 9});
        ClusteringSettings settings = new ClusteringSettings();
        ClusterModel model = new ClusterModel(settings.cluster(profiles, new NullTaskMonitor()).first, 0);
        // Rows 0 and 1 have r = 1, and rows 2 and 3 have r close to 1. A threshold of 1 (r = 0)
        // keeps those pairs but not the join between the two pairs, which are negatively
        // correlated.
        assertEquals(sets(new Integer[] {0, 1}, new Integer[] {2, 3}), clusters(model, 1));
        // r over the pairs both have; a constant profile counts as uncorrelated, two as alike.
        List<Vector<String>> others = vectors(new double[] {2, NaN, 6}, new double[] {3, 2, 1}, new double[] {5, 5, 5});
        // The pairs (2,1) and (6,3) give r = 1, so distance 0; {3,2,1} gives r = -1, so 2; the
        // constant row counts as r = 0, so 1.
        assertArrayEquals(new double[] {0, 2, 1}, settings.distances(others, profiles.get(0)), 1e-9);
        // Two constant rows count as alike, so their distance is 0.
        assertEquals(0, settings.distances(others, others.get(2))[2], 1e-9);
    }

    @Test
    public void euclideanDistanceMakesUpForMissingValues() {
        ClusteringSettings settings = new ClusteringSettings(ClusteringSettings.kMeans);
        settings.setMetric(ClusteringSettings.euclidean);
        // Two of four positions give 1 + 4, scaled by 4 / 2.
        assertEquals(10, settings.distances(vectors(new double[] {1, NaN, 3, NaN}), vectors(new double[] {2, 5, 5, NaN}).get(0))[0], 1e-9);
        // No position with both values: the means are compared, an empty one as if opposite.
        List<Vector<String>> v = vectors(new double[] {NaN, NaN}, new double[] {NaN, 1}, new double[] {2, NaN});
        // The numbers fit the difference of means squared times the length: against mean 2, the
        // empty row gives (2 + 2)^2 * 2 = 32, and the row with mean 1 gives (2 - 1)^2 * 2 = 2.
        assertArrayEquals(new double[] {32, 2, 0}, settings.distances(v, v.get(2)), 1e-9);
        // Two rows with no values both count as alike.
        assertEquals(0, settings.distances(v, v.get(0))[0], 1e-9);
    }

    @Test
    public void aCancelledRunStopsAndUnknownChoicesAreRefused() throws Exception {
        // Distances are lower triangular: row i holds its distances to rows 0..i-1.
        double[][] distances = {{}, {1}, {4, 2}};
        NullTaskMonitor cancelled = new NullTaskMonitor();
        // An enabled NullTaskMonitor reads as cancelled here, so each algorithm below must throw
        // UiException.
        cancelled.setEnabled(true);
        try {
            MatrixMinClustering.agglomerate(distances, cancelled);
            fail();
        } catch (UiException expected) {
        }
        try {
            new AverageLinkage(distances, cancelled);
            fail();
        } catch (UiException expected) {
        }
        try {
            KMeans.clusterMatrix(new double[][] {{0}, {1}, {5}}, 2, 10, cancelled);
            fail();
        } catch (UiException expected) {
        }
        // An unknown algorithm name is accepted at construction and refused only when cluster
        // runs.
        ClusteringSettings settings = new ClusteringSettings("Ward");
        settings.setMetric(ClusteringSettings.euclidean);
        try {
            settings.cluster(vectors(new double[] {0}, new double[] {1}), new NullTaskMonitor());
            fail();
        } catch (AppException e) {
            assertEquals("Unknown clustering algorithm Ward", e.getMessage());
        }
        // An unknown metric is refused when createDistanceMetric is called.
        settings.setMetric("Manhattan");
        try {
            settings.createDistanceMetric();
            fail();
        } catch (AppException e) {
            assertEquals("Unknown distance metric Manhattan", e.getMessage());
        }
    }
}
