/*
 * Average-linkage clustering: the base class's merge loop calls clusterDistance, which returns the
 * mean of all member-to-member distances between the two clusters.
 */
package app.math.clustering;

import app.ui.InputField;
import app.ui.UiException;

public class AverageLinkage extends AgglomerativeClustering {

	public AverageLinkage(double[][] distances, InputField input)
			throws UiException {
		super(distances, input);
	}

	@Override
	protected double clusterDistance(int first, int second) {
		double sum = 0;
		for (int i = first; i != -1; i = clusters.getLink(i))
			for (int j = second; j != -1; j = clusters.getLink(j))
				if (i < j)
					sum += distances[j][i];
				else
					sum += distances[i][j];
		// Divides by the number of pairs, so {0,1} against {2} gives (d[2][0]+d[2][1]) / (2*1).
		return sum / (clusters.getSize(first) * clusters.getSize(second));
	}

}
