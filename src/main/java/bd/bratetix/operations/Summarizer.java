/*
 * Contract for reducing values to one summary per group, returning the group names alongside their
 * summary values.
 */
package bd.bratetix.operations;

import app.util.Pair;

public interface Summarizer {

	public Pair<String[],double[]> summarize(String[] groups, double[] values);
	
}
