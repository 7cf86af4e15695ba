/*
 * Holds the chosen clustering algorithm, distance metric and cluster count, and runs that
 * clustering on a list of vectors. The result is a ClusterTree plus a height value. For K-Means,
 * the flat groups from a k-means run are rebuilt into a binary merge tree by mergeTree and pairUp.
 * Every other name builds a distance matrix and passes it to single, average or complete linkage.
 * Algorithm and metric are plain strings that are only compared with the constants when clustering
 * runs, so an unknown name given to a setter fails at that point with an AppException.
 */
package bratetix.settings;

import app.math.clustering.AverageLinkage;
import app.math.clustering.CompleteLinkage;
import app.math.clustering.CorrelationDistance;
import app.math.clustering.DistanceMetric;
import app.math.clustering.EuclideanDistance;
import app.math.clustering.KMeans;
import app.math.clustering.MatrixMinClustering;
import app.math.datamatrix.Vector;
import app.math.datamatrix.VectorMath;
import bd.bratetix.clustering.ClusterTree;
import app.ui.InputField;
import app.ui.SubProgress;
import app.ui.UiException;
import app.util.AppException;
import app.util.IntRange;
import app.util.Pair;
import app.util.Triple;

import java.util.ArrayList;
import java.util.List;

public class ClusteringSettings {

    public static final String kMeans = "K-Means";
    public static final String completeHierarchical = "Complete (Max) Hierarchical";
    public static final String singleHierarchical = "Single (Min) Hierarchical";
    public static final String averageHierarchical = "Average Hierarchical";

    public static final String euclidean = "Euclidean";
    public static final String pearsonCorrelation = "Pearson Correlation";

    public static final String[] algorithms = {
        singleHierarchical, averageHierarchical, completeHierarchical, kMeans
    };
    public static final String[] metrics = {euclidean, pearsonCorrelation};

    private String algorithm;
    private String metric;
    private int clusterCount;

    /**
     * Defaults are average linkage, Pearson correlation and 5 clusters; only k-means uses the
     * cluster count.
     */
    public ClusteringSettings(){
        algorithm = averageHierarchical;
        metric = pearsonCorrelation;
        clusterCount = 5;
    }


    public ClusteringSettings(String algorithm) {
        this();
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public int getClusterCount() {
        return clusterCount;
    }

    public void setClusterCount(int clusterCount) {
        this.clusterCount = clusterCount;
    }


    /**
     * Any name other than K-Means takes the hierarchical path, including an unknown one. The
     * hierarchical path always returns 0.0 as the height.
     */
    public <T> Pair<ClusterTree,Double> cluster(List<Vector<T>> data, InputField input)
    throws UiException {
        if (kMeans.equals(algorithm)) {
            return kMeansCluster(data, input);
        } else {
            return hierarchicalCluster(data, input);
        }
    }

    private <T> Pair<ClusterTree,Double> kMeansCluster(List<Vector<T>> data, InputField input)
    throws UiException {
        DistanceMetric metric = createDistanceMetric();
        // KMeans converts its objects through toVector, and here each object is an Integer index
        // into data, so the IntRange of indices below stands for the vectors.
        KMeans kmeans = new KMeans(metric) {
            @Override
            protected Vector toVector(Object o) {
                return data.get((Integer)o);
            }
        };
        List<Pair<Double, List<Integer>>> clusters = kmeans.clusterWithScores(new IntRange(data.size()), clusterCount, input);
        // The flat k-means clusters are turned into a tree so they can be shown like hierarchical results
        ClusterTree tree = new ClusterTree(mergeTree(clusters, data.size()));
        ClusterTree.ClusterNode topNode = tree.getRoot().getValue();
        // Returns the root height divided by 1.05. If the root sits at mergeTree's 1.1 × largest
        // score, a score of 2.0 gives a root of 2.2 and a value of about 2.095: above each
        // cluster's joins, below the root join.
        return Pair.of(tree, topNode.height / 1.05);
    }

    /**
     * Builds (left, right, height) merge triples. Leaves are 0..start-1, and each merge takes the
     * next new index from start on. Each non-empty cluster is joined at its own score, then the
     * cluster roots are joined at 1.1 × the largest score so the root lies above them all.
     */
    private ArrayList<Triple<Integer, Integer, Double>> mergeTree(List<Pair<Double, List<Integer>>> clusters, int start) {
        List<Integer> merged = new ArrayList<>();
        ArrayList<Triple<Integer, Integer, Double>> allMerges = new ArrayList<>();
        int currentIndex = start;
        double maxDistance = 0;
        for (Pair<Double, List<Integer>> cluster: clusters) {
            List<Integer> indices = cluster.second;
            if (indices.size() > 0) {
                double distance = cluster.first;
                maxDistance = Math.max(maxDistance, distance);
                Pair<Integer, List<Triple<Integer, Integer, Double>>> nodes
                    = pairUp(indices, currentIndex, distance);
                // A cluster with k leaves yields k-1 merges, each using one new index, so
                // advancing by the merge count keeps later indices unique.
                currentIndex += nodes.second.size();
                merged.add(nodes.first);
                allMerges.addAll(nodes.second);
            }
        }
        // If every score is zero, the root would also sit at zero; the fallback puts it at 1.1.
        if (maxDistance == 0) maxDistance = 1;
        Pair<Integer, List<Triple<Integer, Integer, Double>>> mainNode = pairUp(merged, currentIndex, 1.1 * maxDistance);
        allMerges.addAll(mainNode.second);
        return allMerges;
     }

     // Joins the indices pairwise, level by level, until a single root index remains
     private Pair<Integer, List<Triple<Integer, Integer, Double>>> pairUp(List<Integer> indices, int currentIndex, double distance) {
        List<Integer> nextLevel = new ArrayList<>(indices.size());
        List<Integer> currentLevel = new ArrayList<>(indices);
        List<Triple<Integer, Integer, Double>> merges = new ArrayList<>(indices.size());
        // For example, [0,1,2] with currentIndex 3 merges 0 and 1 into 3, carries 2, then merges 3
        // and 2 into 4, returning root 4 with two merges. A single index is returned with no
        // merges, and an empty list fails at get(0).
        while (currentLevel.size() > 1) {
            for (int j = 1; j < currentLevel.size(); j += 2) {
                merges.add(Triple.of(currentLevel.get(j-1), currentLevel.get(j), distance));
                nextLevel.add(currentIndex++);
            }
            // An odd element left over is carried to the next level so it is merged later instead
            // of being lost.
            if (currentLevel.size() % 2 == 1) {
                nextLevel.add(currentLevel.get(currentLevel.size() - 1));
            }
            currentLevel.clear();
            currentLevel.addAll(nextLevel);
            nextLevel.clear();
        }
        return Pair.of(currentLevel.get(0), merges);
     }

    private <T> Pair<ClusterTree,Double> hierarchicalCluster(List<Vector<T>> data, InputField input)
    throws UiException {

        // The distance matrix takes the first 70% of the reported progress, and linkage takes the
        // remaining 30%.
        double firstProgress = 0.7;
        double[][] distanceMatrix = VectorMath.distanceMatrixWithMetric(
            data, createDistanceMetric(), new SubProgress(input, 0, firstProgress));

        ArrayList<Triple<Integer, Integer, Double>> merges = runHierarchical(
            distanceMatrix, new SubProgress(input, firstProgress, 1 - firstProgress));

        ClusterTree clusterTree = new ClusterTree(merges);
        return Pair.of(clusterTree, 0.0);
    }


    public <T> double[] distances(List<Vector<T>> data, Vector<T> item) {
        return VectorMath.distancesTo(data, item, createDistanceMetric());
    }

    /**
     * K-Means never reaches this method through cluster, and it would throw here like any other
     * unknown name.
     */
    private ArrayList<Triple<Integer, Integer, Double>> runHierarchical(double[][] distances, InputField input)
    throws UiException {
        if (singleHierarchical.equals(algorithm)) {
            return MatrixMinClustering.agglomerate(distances, input);
        } else if (averageHierarchical.equals(algorithm)) {
            AverageLinkage clustering = new AverageLinkage(distances, input);
            return clustering.getMerges();
        } else if (completeHierarchical.equals(algorithm)) {
            CompleteLinkage clustering = new CompleteLinkage(distances, input);
            return clustering.getMerges();
        } else {
            throw new AppException("Unknown clustering algorithm " + algorithm);
        }
    }

    /**
     * A new metric instance is created on each call, and it is also used by distances.
     */
    public DistanceMetric createDistanceMetric() {
        if (pearsonCorrelation.equals(metric)) {
            return new CorrelationDistance();
        } else if (euclidean.equals(metric)) {
            return new EuclideanDistance();
        } else {
            throw new AppException("Unknown distance metric " + metric);
        }
    }
}
