/*
 * Collapses values into one number per group name. Values are bucketed by their name in first-seen
 * order, and each bucket is reduced by the subclass's reduce method.
 */
package bd.bratetix.operations;

import app.util.Pair;

import cern.colt.list.DoubleArrayList;

import java.util.Iterator;
import java.util.LinkedHashMap;

public abstract class GroupSummarizer implements Summarizer {

	/**
	 * Returns a pair of arrays with group names and group summaries respectively
	 */
	@Override
	public Pair<String[],double[]> summarize(String[] groupNames, double[] values) {
		// LinkedHashMap keeps groups in the order their names first appear, so the output order
		// follows the input; for example, names [b, a, b] give groups [b, a].
		LinkedHashMap<String,DoubleArrayList> vmap = new LinkedHashMap<String,DoubleArrayList>();
		int index = 0;
		for (String gn : groupNames) {
			DoubleArrayList x = vmap.get(gn);
			if (x == null) {
				x = new DoubleArrayList();
				vmap.put(gn, x);
			}
			// values is read in step with groupNames, so it must be at least as long.
			x.add(values[index++]);
		}

		Iterator<String> iter = vmap.keySet().iterator();
		String[] summaryNames = new String[vmap.size()];
		double[] summaryValues = new double[vmap.size()];
		
		for (int i = 0; iter.hasNext(); i++) {
			summaryNames[i] = iter.next();
			DoubleArrayList x = vmap.get(summaryNames[i]);
			summaryValues[i] = reduce(x);
		}

		return Pair.of(summaryNames,summaryValues);
	}
	
	protected abstract double reduce(DoubleArrayList x);
	
	
}
