package app.math.clustering;

import app.ui.InputField;
import app.ui.UiException;
import app.util.ArrayUtils;
import app.util.UnionFind;
import app.util.Triple;

import java.util.ArrayList;

/**
 * Base class for Agglomerative Clustering algorithms such as Single- Average-
 * and Complete-Linkage clustering.
 */
public abstract class AgglomerativeClustering {

	/**
	 * Subclasses read this only as a lower triangle, distances[i][j] with i > j.
	 */
	protected double[][] distances;
	protected UnionFind clusters;
	ArrayList<Triple<Integer, Integer, Double>> merges;

	/**
	 * Maps each current cluster representative to its global id as used in getMerges.
	 */
	private int[] clusterIds;

	/**
	 * Constructor
	 * 
	 * @param distances
	 *            The distance matrix
	 * @param input
	 *            An InputField. The clustering can be cancelled by setting the
	 *            InputField to editable.
	 * @throws UiException
	 *             If the InputField is set to editable, the algorithm throws an
	 *             UiException and terminates.
	 */
	public AgglomerativeClustering(double[][] distances, InputField input)
			throws UiException {
		this.distances = distances;
		this.clusters = new UnionFind(distances.length);
		this.clusterIds = ArrayUtils.range(distances.length);
		this.merges = new ArrayList<Triple<Integer, Integer, Double>>(
				distances.length - 1);

		double part = 1.0 / distances.length;
		for (int n = 1; n < distances.length; n++) {
			// Cluster representatives form a ring via getNext, walked from find(0) back to itself.
			int cluster = clusters.find(0);
			double minDist = Double.POSITIVE_INFINITY;
			int mcIndex1 = -1, mcIndex2 = -1;

			// find both closest clusters with complexity O(n^2)
			boolean fixCluster = false;
			// fixCluster lets the loop start at the ring's head without ending at once; the inner
			// loop then covers each unordered pair once.
			for (int cluster2 = cluster; !fixCluster || cluster2 != cluster; cluster2 = clusters
					.getNext(cluster2)) {
				fixCluster = true;
				for (int cluster3 = clusters.getNext(cluster2); cluster3 != cluster; cluster3 = clusters
						.getNext(cluster3)) {
					double dist = clusterDistance(cluster2, cluster3);
					// The -1 test makes sure a pair is picked even when every distance is infinite
					// or NaN; ties keep the first pair found.
					if (dist < minDist || mcIndex1 == -1) {
						minDist = dist;
						mcIndex1 = cluster2;
						mcIndex2 = cluster3;
					}
				}
				// Cancellation is checked once per outer ring step.
				if (input.isEditable())
					throw new UiException(); // terminate algorithm
			}

			// merge both clusters
			int newCluster = clusters.union(mcIndex1, mcIndex2);

			// store children and global indices of current clusters
			int child1 = clusterIds[newCluster];
			int child2 = clusterIds[newCluster == mcIndex1 ? mcIndex2
					: mcIndex1];
			// New ids start at n, so the first merge gets n and the last 2n-2.
			clusterIds[newCluster] = distances.length + merges.size();

			// add cluster record
			merges.add(Triple.of(Integer.valueOf(Math.min(child1, child2)),
					Integer.valueOf(Math.max(child1, child2)),
					Double.valueOf(minDist)));

			// Reaches 1.0 after the final merge, e.g. n = 4 ends at 0.25 × 4.
			input.setValue(part * (n + 1));
		}
	}

	/**
	 * List of cluster merges, indicating the pair of merged clusters and their
	 * distance.
	 * <p>
	 * Cluster indices used are the following:<br>
	 * <li>[0, n-1] correspond to datapoints.
	 * <li>[n, 2n-2] correspond to clusters in the order they are announced in
	 * this list.
	 * 
	 * @return Arraylist of (index1, index2, distance)
	 */
	public ArrayList<Triple<Integer, Integer, Double>> getMerges() {
		// The internal list itself is returned.
		return this.merges;
	}

	/**
	 * Returns the distance between two clusters.
	 * 
	 * @param cluster1
	 *            Index of first cluster
	 * @param cluster2
	 *            Index of second cluster
	 * @return The distance of both clusters
	 */
	protected abstract double clusterDistance(int cluster1, int cluster2);

}
