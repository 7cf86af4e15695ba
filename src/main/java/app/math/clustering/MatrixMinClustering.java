/*
 * Single-linkage agglomeration on a private copy of a distance matrix, which may have rows of
 * unequal length. Each row caches its nearest other cluster in nearest and minDist. Every step
 * takes the row with the smallest cached distance, merges its row with the row of its nearest
 * cluster by element-wise minimum, and recomputes the cache for the merged row. Merges are
 * recorded with the same numbering as AgglomerativeClustering: points are 0..n-1, and the k-th
 * merge creates cluster n+k.
 */
package app.math.clustering;

import app.ui.InputField;
import app.ui.UiException;
import app.util.ArrayUtils;
import app.util.UnionFind;
import app.util.Triple;

import java.util.ArrayList;
import java.util.Arrays;

public class MatrixMinClustering {

	private UnionFind clusters;
	private int[] nearest;
	private double[] minDist;
	private double[][] distances;
	private ArrayList<Triple<Integer, Integer, Double>> merges;
	private int[] clusterIds;

	public static ArrayList<Triple<Integer, Integer, Double>> agglomerate(
			double[][] distances, InputField input) throws UiException {
		int i = 1;
		// Runs the whole agglomeration in the constructor and hands back only the merge list.
		return new MatrixMinClustering(distances, input).merges;
	}

	private MatrixMinClustering(double[][] dist, InputField input)
			throws UiException {
		// Works on a copy because merging overwrites rows and nulls absorbed ones.
		this.distances = copyMatrix(dist);
		this.merges = new ArrayList<Triple<Integer, Integer, Double>>(
				distances.length - 1);
		this.clusters = new UnionFind(distances.length);
		this.nearest = new int[distances.length];
		this.minDist = new double[distances.length];
		this.clusterIds = new int[distances.length];

		for (int i = 0; i < distances.length; i++) {
			updateNearest(i);
			clusterIds[i] = i;
		}

		double part = 1.0 / distances.length;
		for (int n = 1; n < distances.length; n++) {
			int row1 = ArrayUtils.argMinDouble(minDist);
			double minDist = this.minDist[row1];
			// The cached nearest index may be a point already absorbed, so it is resolved to its
			// current cluster representative.
			int row2 = clusters.find(nearest[row1]);
			int cluster = mergeRows(row1, row2);

			int child1 = clusterIds[cluster];
			int child2 = clusterIds[cluster == row1 ? row2 : row1];
			// The merged cluster takes the next id: with 3 points, merging 0 and 2 records (0, 2,
			// d) and names the result 3.
			clusterIds[cluster] = distances.length + merges.size();

			merges.add(Triple.of(Integer.valueOf(Math.min(child1, child2)),
					Integer.valueOf(Math.max(child1, child2)),
					Double.valueOf(minDist)));

			updateNearest(cluster);
			// Progress reaches 1.0 on the last merge, and cancellation is checked after the merge
			// is stored.
			input.setValue(part * (n + 1));
			if (input.isEditable())
				throw new UiException();
		}

	}

	/**
	 * Copies each row at its own length, so triangular input stays triangular.
	 */
	private static double[][] copyMatrix(double[][] matrix) {
		double[][] result = new double[matrix.length][];
		for (int i = 0; i < result.length; i++)
			result[i] = Arrays.copyOf(matrix[i], matrix[i].length);
		return result;
	}

	private int mergeRows(int row1, int row2) {
		int cluster = clusters.union(row1, row2);
		// The longer row survives, so the element-wise minimum covers every column of the shorter
		// one.
		int major = distances[row1].length >= distances[row2].length ? row1
				: row2;
		int minor = major == row1 ? row2 : row1;

		double[] majorDist = distances[major];
		double[] minorDist = distances[minor];
		for (int i = 0; i < minorDist.length; i++)
			majorDist[i] = Math.min(majorDist[i], minorDist[i]);
		// The row is stored under the union representative, which may be either input row.
		distances[cluster] = majorDist;

		int emptyRow = cluster == row1 ? row2 : row1;
		distances[emptyRow] = null;
		// An infinite cached distance keeps the absorbed row from being chosen again by argMin.
		this.minDist[emptyRow] = Double.POSITIVE_INFINITY;

		return cluster;
	}

	private void updateNearest(int row) {
		double[] dist = distances[row];
		double minDist = Double.POSITIVE_INFINITY;
		int minIndex = -1;
		for (int i = 0; i < dist.length; i++)
			if (dist[i] < minDist && clusters.find(i) != row) {
				minDist = dist[i];
				minIndex = i;
			}
		this.minDist[row] = minDist;
		this.nearest[row] = minIndex;
	}

}
