/*
 * Partitions the samples into a fixed number of clusters with KMeans, using the Cluster Count
 * parameter, which defaults to 5.
 */
package bd.nexus.cluster;

import app.math.clustering.KMeans;
import nexus.data.Sample;
import app.ui.InputField;
import app.ui.UiException;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class KMeansClustering extends BaseClusterAlgorithm {
	
	public static final String CLUSTER_COUNT = "Cluster Count";
	
	/**
	 * Null until generateClusters runs, so getAssignments must come after it.
	 */
	private Collection<Set<Integer>> clusters;
	
	public KMeansClustering() {
		super("K-Means");
                parameters.addProperty(CLUSTER_COUNT, Integer.valueOf(5));
	}
	
	@Override
	protected void generateClusters(InputField progress) throws UiException {
		clusters = KMeans.clusterMatrix(data, parameters.getInt(CLUSTER_COUNT), 100, progress);
	}

	@Override
	public Map<Sample, Integer> getAssignments() {
		return indexClusters(clusters, items);
	}

}
