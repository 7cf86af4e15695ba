/*
 * K-means clustering of arbitrary elements, which subclasses turn into vectors via toVector.
 * cluster and clusterWithScores convert the elements, kMeans seeds distinct centroids, then
 * alternates assignPoints and updateCentroids until assignments stop changing or the iteration
 * limit is hit, and finally reorders clusters and members along the axis between the two farthest
 * centroids. assignPoints fills the per-cluster, per-coordinate counts that updateCentroids needs,
 * so the two must run in that order. Each cluster is scored by its diameter, and missing
 * (non-finite) coordinates are skipped throughout.
 */
package app.math.clustering;

import app.math.MatrixUtils;
import app.math.datamatrix.ArrayVector;
import app.math.datamatrix.Vector;
import app.ui.InputField;
import app.ui.UiException;
import app.util.Numbers;
import app.util.StringString;
import app.util.UnmodifiableList;
import app.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class KMeans<T> {

	private int maxIterations;
	private DistanceMetric metric;

	public KMeans(DistanceMetric metric) {
		this(metric, 100);
	}

	public KMeans(DistanceMetric metric, int maxIterations) {
		this.metric = metric;
		this.maxIterations = maxIterations;
	}

	public Set<Set<T>> cluster(Collection<T> elements, int numClusters, InputField input) throws UiException {
		// More clusters than elements are not possible, so the count is clamped to the element
		// count.
		numClusters = Math.min(numClusters, elements.size());

		List<T> list = new ArrayList<T>(elements);
		List<Pair<Double, List<Integer>>> scores = clusterWithScores(list,
				numClusters, input);

		// Linked sets keep the cluster order produced by orderClusters and the member order inside
		// each cluster.
		Set<Set<T>> result = new LinkedHashSet<Set<T>>(2 * scores.size());
		for (Pair<Double, List<Integer>> score : scores) {
			Set<T> cluster = new LinkedHashSet<T>(2 * score.second.size());
			for (Integer i : score.second)
				cluster.add(list.get(i));
			result.add(cluster);
		}
		return result;
	}

	public List<Pair<Double, List<Integer>>> clusterWithScores(List<T> list,
			int numClusters, InputField input) throws UiException {
		Vector[] vectors = new Vector[list.size()];
		for (int i = 0; i < list.size(); i++)
			vectors[i] = toVector(list.get(i));

		List<List<Integer>> clusters = kMeans(vectors, numClusters, input);
		List<Pair<Double, List<Integer>>> result = new ArrayList<Pair<Double, List<Integer>>>(
				clusters.size());
		for (List<Integer> cluster : clusters)
			result.add(Pair.of(diameter(vectors, cluster), cluster));
		return result;
	}

	/**
	 * An empty cluster scores 0 because the loop never runs.
	 */
	private double diameter(Vector[] vectors, List<Integer> cluster) {
		double[] centroid = centroid(vectors, cluster);
		ArrayVector centroidVector = new ArrayVector(centroid,
				vectors[0].keys());
		double diameter = 0.0;
		for (int i : cluster) {
			double v = metric.distance(vectors[i], centroidVector);
			if (Numbers.isFinite(v))
				diameter = Math.max(diameter, v);
		}
		return diameter;
	}

	/**
	 * Per-coordinate mean over finite values only; a coordinate with no finite value divides 0 by
	 * 0 and becomes NaN.
	 */
	private double[] centroid(Vector[] vectors, List<Integer> cluster) {

		double[] sum = new double[vectors[0].size()];
		int[] num = new int[sum.length];

		for (Integer i : cluster) {
			Vector v = vectors[i];
			for (int j = 0; j < sum.length; j++) {
				double a = v.valueAt(j);
				if (Numbers.isFinite(a)) {
					sum[j] += a;
					num[j]++;
				}
			}
		}

		for (int i = 0; i < sum.length; i++)
			sum[i] /= num[i];
		return sum;
	}

	private List<List<Integer>> kMeans(Vector[] vectors, int numClusters, InputField input) throws UiException {
		int[] assignments = new int[vectors.length];
		// count[k][j] holds how many points in cluster k have a finite coordinate j, rebuilt by
		// every assignPoints call.
		int[][] count = new int[numClusters][vectors[0].size()];
		double[][] centroidValues = new double[numClusters][vectors[0].size()];
		ArrayVector[] centroids = new ArrayVector[numClusters];
		for (int i = 0; i < numClusters; i++)
			centroids[i] = new ArrayVector(centroidValues[i], vectors[0].keys());
		// Centroids not filled by initCentroids keep their initial zero values.
		initCentroids(vectors, centroids);

		double part = 1.0 / maxIterations;
		for (int counter = 0; counter < maxIterations; counter++) {
			// Stops once no point changes cluster. All assignments start at 0, so if every point
			// also picks centroid 0 on the first pass, the loop ends before any centroid update.
			if (!assignPoints(vectors, assignments, count, centroids)) break;
			updateCentroids(vectors, assignments, count, centroids);
			// Cancellation is checked after each iteration, and progress advances by
			// 1/maxIterations.
			if (input.isEditable())
				throw new UiException();
			input.setValue(part * (counter+1));
		}

		List<List<Integer>> clusters = new ArrayList<List<Integer>>(numClusters);
		for (int i = 0; i < numClusters; i++)
			clusters.add(new ArrayList<Integer>());
		for (int i=0; i < assignments.length; i++)
			clusters.get(assignments[i]).add(i);
				
		orderClusters(clusters, centroids, vectors);
		input.setValue(1.0);
		return clusters;
	}

	private void orderClusters(List<List<Integer>> clusters, ArrayVector[] centroids, Vector[] vectors) {
		// With a single cluster there is no centroid pair to orient by.
		if (clusters.size() == 1) return;
		
		double maxDist = Double.NEGATIVE_INFINITY;
		int ci1 = 0, ci2=1;
		// Finds the two centroids farthest apart; ties keep the first pair found, and 0 and 1 are
		// the defaults.
		for (int i=0; i < centroids.length; i++) 
			for (int j=i+1; j < centroids.length; j++)
				if (metric.distance(centroids[i], centroids[j]) > maxDist) {
					maxDist = metric.distance(centroids[i], centroids[j]);
					ci1 = i;
					ci2 = j;
				}
		
		// Direction from centroid ci1 to centroid ci2, used to project every other centroid
		// relative to ci2.
		double[] vector = MatrixUtils.subtract(centroids[ci2].getValues(), centroids[ci1].getValues());
		
		double[] centroidDist = new double[centroids.length];
		for (int i=0; i < centroids.length; i++)
			centroidDist[i] = weightedDistance(centroids[i], centroids[ci2], vector);

		// Clusters are appended in the index order returned for these projections.
		int[] order = StringString.doubleIndices(centroidDist);
		List<List<Integer>> oldClusters = new ArrayList<List<Integer>>(clusters);
		clusters.clear();
		
		for (int i=0; i < order.length; i++) {
			// Members are projected onto the difference between the previous centroid in that
			// order and the current one; the first cluster uses its own centroid for both.
			ArrayVector c1 = centroids[order[i > 0 ? i-1 : 0]];
			ArrayVector c2 = centroids[order[i < centroids.length-1 ? i : centroids.length-1]];
			List<Integer> cluster = oldClusters.get(order[i]);
			double[] vector2 = MatrixUtils.subtract(c1.getValues(), c2.getValues());
			double[] score = new double[cluster.size()];
			for (int j=0; j < score.length; j++)
				score[j] = weightedDistance(vectors[cluster.get(j)], c1, vector2);
			int[] order2= StringString.doubleIndices(score);
			List<Integer> orderedCluster = new ArrayList<Integer>(cluster.size());
			for (int j : order2)
				orderedCluster.add(cluster.get(j));
			// Marks the source slot as consumed once its members have been copied in the new
			// order.
			oldClusters.set(order[i], null);
			 clusters.add(orderedCluster);
		}
	}

	/**
	 * Seeds centroids with the first vectors in input order that do not match an already chosen
	 * centroid, so duplicate points cannot produce two identical centroids. If the vectors run
	 * out, the remaining centroids stay zero.
	 */
	private void initCentroids(Vector[] vectors, ArrayVector[] centroids) {
		int index = 0;
		for (int i = 0; i < centroids.length; i++) {
			boolean compatible = true;
			while (compatible && index < vectors.length) {
				compatible = false;
				for (int j = 0; j < i; j++)
					if (isCompatible(vectors[index], centroids[j]))
						compatible = true;
				if (compatible)
					index++;
			}

			if (index < vectors.length) {
				double[] centroid = centroids[i].getValues();
				for (int j=0; j < centroid.length; j++)
					centroid[j] = vectors[index].valueAt(j);
				index++;
			}
		}
	}

	/**
	 * Vectors match when every coordinate is equal or missing in both; NaN against NaN counts as a
	 * match even though NaN != NaN.
	 */
	private boolean isCompatible(Vector v1, Vector v2) {
		for (int i = 0; i < v2.size(); i++)
			if (v1.valueAt(i) != v2.valueAt(i)
					&& (Numbers.isFinite(v1.valueAt(i)) || Numbers.isFinite(v2
							.valueAt(i))))
				return false;
		return true;
	}

	/**
	 * Rebuilds each centroid as the per-coordinate mean of its finite member values by adding
	 * value/count. The counts must come from the assignPoints call that produced these
	 * assignments. A cluster with no points becomes all zeros.
	 */
	private static void updateCentroids(Vector[] vectors, int[] assignments,
			int[][] count, ArrayVector[] centroids) {
		for (ArrayVector c : centroids)
			Arrays.fill(c.getValues(), 0.0);

		for (int i = 0; i < assignments.length; i++) {
			Vector point = vectors[i];
			double[] c = centroids[assignments[i]].getValues();

			for (int j = 0; j < point.size(); j++)
				if (Numbers.isFinite(point.valueAt(j)))
					c[j] += 1.0 / count[assignments[i]][j] * point.valueAt(j);

		}
	}

	/**
	 * Assigns each point to the nearest centroid. Ties go to the lower index, and a point with no
	 * finite distance falls to cluster 0. Returns whether any assignment changed.
	 */
	private boolean assignPoints(Vector[] vectors, int[] assignments, int[][] count, 
			ArrayVector[] centroids) {
		for (int[] a : count)
			Arrays.fill(a, 0);

		boolean change = false;
		for (int i = 0; i < vectors.length; i++) {
			double minDist = Double.POSITIVE_INFINITY;
			int minIndex = 0;
			for (int j = 0; j < centroids.length; j++) {
				double dist = metric.distance(vectors[i], centroids[j]);
				if (dist < minDist) {
					minDist = dist;
					minIndex = j;
				}
			}

			change |= (assignments[i] != minIndex);
			assignments[i] = minIndex;

			for (int j = 0; j < vectors[i].size(); j++)
				if (Numbers.isFinite(vectors[i].valueAt(j)))
					count[minIndex][j]++;
		}
		return change;
	}

	protected abstract Vector toVector(T object);

	/**
	 * Signed projection of v1 - v2 onto the weight direction, using only coordinates whose
	 * weighted difference is finite. For example, a difference of (1,2) with weights (3,4) gives
	 * 11/sqrt(25) = 2.2. With no finite term the result is 0/0, which is NaN.
	 */
	public static double weightedDistance(Vector v1, Vector v2, double[] weights) {
		double d1 = 0.0, d2=0.0;
		for (int i = 0; i < weights.length; i++) {
			double d = (v1.valueAt(i) - v2.valueAt(i)) * weights[i];
			if (Numbers.isFinite(d)) {
				d1 += d;
				d2 += weights[i] * weights[i];
			}
		}
		return d1 / Math.sqrt(d2);
	}

	@SuppressWarnings("serial")
	private static class ConstantList<T> extends UnmodifiableList<T> {
		T value;
		int length;

		ConstantList(T value,int length) { this.value = value; this.length = length; }
		@Override public T get(int index) { return value; }
		@Override public int size() { return length; }
	}

	/**
	 * Clusters the rows of a matrix with the Euclidean metric and returns sets of row indices.
	 * Each row becomes a vector whose key list has one identical entry per column of the first
	 * row.
	 */
	public static Set<Set<Integer>> clusterMatrix(final double[][] data, int numClusters, int iterations, InputField input) throws UiException {
		final List<String> dims = new ConstantList<String>("", data[0].length);
		KMeans<Integer> kmeans = new KMeans<Integer>(new EuclideanDistance(), iterations) {
			@Override public Vector toVector(Integer index) {
				return new ArrayVector(data[index], dims);
			}
		};
		ArrayList<Integer> indices = new ArrayList<Integer>(data.length);
		for (int i=0; i < data.length; i++) indices.add(i);
		return kmeans.cluster(indices, numClusters, input);
	}
}
