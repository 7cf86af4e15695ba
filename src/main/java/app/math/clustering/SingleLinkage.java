package app.math.clustering;

import app.ui.InputField;
import app.ui.UiException;

public class SingleLinkage extends AgglomerativeClustering {

	public SingleLinkage(double[][] distances, InputField input) throws UiException {
		super(distances, input);
	}

	@Override
	protected double clusterDistance(int first, int second) {
		// Smallest distance over all member pairs, reading only distances[larger][smaller].
		double min = Double.POSITIVE_INFINITY;
		for (int i = first; i != -1; i = clusters.getLink(i))
			for (int j = second; j != -1; j = clusters.getLink(j))
				if (i < j)
					min = Math.min(min, distances[j][i]);
				else
					min = Math.min(min, distances[i][j]);
		
		return min;
	}

}
