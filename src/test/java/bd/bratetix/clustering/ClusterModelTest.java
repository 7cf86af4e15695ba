/*
 * Checks the clustering pipeline. ClusteringSettings clusters points with a chosen method and
 * metric and returns a ClusterTree together with a cut value. ClusterModel cuts that tree into
 * sets of sample indices at a threshold, and DendrogramPlot lays out and colours those clusters. A
 * tree can also be built directly from a list of merges, which fixes the leaf order and the node
 * positions.
 */
package bd.bratetix.clustering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.math.datamatrix.ArrayVector;
import app.math.datamatrix.Vector;
import app.ui.NullTaskMonitor;
import app.util.Pair;
import app.util.Triple;
import bd.bratetix.ui.continuous.DendrogramPlot;
import bratetix.settings.ClusteringSettings;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ClusterModelTest {

    /** Points on a line, at the given positions. */
    private static List<Vector<String>> points(double... xs) {
        List<Vector<String>> result = new ArrayList<Vector<String>>();
        for (double x : xs) {
            // Every point has y = 0, so the Euclidean distance between two points is just the gap
            // between their positions.
            result.add(new ArrayVector<String>(new double[] { x, 0 }, Arrays.asList("x", "y")));
        }
        return result;
    }

    private static Set<Integer> ids(Integer... ids) {
        return new HashSet<Integer>(Arrays.asList(ids));
    }

    @Test
    public void hierarchicalClusteringIsCutIntoClustersAndDrawnAsADendrogram() throws Exception {
        ClusteringSettings settings = new ClusteringSettings(ClusteringSettings.completeHierarchical);
        settings.setMetric(ClusteringSettings.euclidean);
        // The positions form two distant groups, samples 0 and 1 near 0 and samples 2, 3 and 4
        // between 10 and 12.
        Pair<ClusterTree, Double> result = settings.cluster(points(0, 1, 10, 11, 12), new NullTaskMonitor());

        ClusterModel model = new ClusterModel(result.first, result.second);
        // cut at 0, every sample is its own cluster
        assertEquals(5, model.getClusterCount());
        // Under complete linkage the groups merge internally at heights 1 and 2 and join each
        // other at 12. A threshold of 5 falls between these, so two clusters remain, with {2, 3,
        // 4} listed first.
        model.setThreshold(5);
        assertEquals(Arrays.asList(ids(2, 3, 4), ids(0, 1)), model.getClusters());

        DendrogramPlot plot = new DendrogramPlot(model);
        List<Pair<Set<Integer>, Color>> colors = plot.getClusterColors();
        assertEquals(ids(2, 3, 4), colors.get(0).first);
        // Colours are HSB hues; the second cluster gets hue 0.75 at full saturation and
        // brightness.
        assertEquals(Color.getHSBColor(0.75f, 1, 1), colors.get(1).second);
        // the leaves span five rows; the tree reaches 5% above the root
        assertEquals(5, plot.getBounds().getWidth(), 1e-9);
        assertEquals(-1.05 * result.first.getRoot().getValue().height, plot.getBounds().getMinY(), 1e-9);
    }

    @Test
    public void kMeansClustersAreSeparatedAtTheReturnedCut() throws Exception {
        ClusteringSettings settings = new ClusteringSettings(ClusteringSettings.kMeans);
        settings.setMetric(ClusteringSettings.euclidean);
        // The order of k-means clusters is not fixed, so the result is compared as a set of sets.
        settings.setClusterCount(2);
        Pair<ClusterTree, Double> result = settings.cluster(points(0, 1, 10, 11, 12), new NullTaskMonitor());

        List<Set<Integer>> clusters = new ClusterModel(result.first, result.second).getClusters();
        assertEquals(new HashSet<Set<Integer>>(Arrays.asList(ids(0, 1), ids(2, 3, 4))), new HashSet<Set<Integer>>(clusters));
    }

    @Test
    public void leavesAreLaidOutInTreeOrder() {
        // 0 and 1 join first, then 2 joins them higher up: the taller subtree goes left
        List<Triple<Integer, Integer, Double>> merges = new ArrayList<Triple<Integer, Integer, Double>>();
        // The leaves are numbered 0 to 2, so node 3 in the second merge is the node created by the
        // first merge.
        merges.add(Triple.of(0, 1, 1.0));
        merges.add(Triple.of(2, 3, 4.0));
        ClusterTree tree = new ClusterTree(merges);
        assertArrayEquals(new int[] { 0, 1, 2 }, tree.getLeafArray());
        // Leaves sit at row centres 0.5, 1.5 and 2.5, and each node sits at the mean of its
        // children's positions. So the join of 0 and 1 is at 1.0 and the root at (1.0 + 2.5) / 2 =
        // 1.75.
        assertEquals(1.0, tree.getRoot().getLeft().getValue().getPosition(), 1e-9);
        assertEquals(2.5, tree.getRoot().getRight().getValue().getPosition(), 1e-9);
        assertEquals(1.75, tree.getRoot().getValue().getPosition(), 1e-9);
    }
}
