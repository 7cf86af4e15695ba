/*
 * Complete-linkage clustering: the base class merges, at each step, the pair of clusters whose
 * farthest members are closest, and clusterDistance supplies that farthest-member distance.
 */
package app.math.clustering;

import app.ui.InputField;
import app.ui.UiException;

/**
 * Complete Linkage Clustering algorithm.
 *
 */
public class CompleteLinkage extends AgglomerativeClustering {

	public CompleteLinkage(double [][] distances, InputField input) throws UiException {
		super(distances, input);
	}

	@Override
	protected double clusterDistance(int first, int second) {
		double max = Double.NEGATIVE_INFINITY;
		for (int i = first; i != -1; i = clusters.getLink(i))
			for (int j = second; j != -1; j = clusters.getLink(j))
				if (i < j)
					max = Math.max(max, distances[j][i]);
				else
					max = Math.max(max, distances[i][j]);
		return max;
	}

}
