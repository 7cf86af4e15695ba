/*
 * Group summarizer that reduces a list of replicate values to their arithmetic mean; every
 * instance compares equal and hashes to 3.
 */
package bd.norvitia.operations;

import bd.bratetix.operations.GroupSummarizer;
import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

public class MeanOperation extends GroupSummarizer
{
	@Override
	protected double reduce(DoubleArrayList reps)
	{
		return Descriptive.mean(reps);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof MeanOperation;
	}

	@Override
	public int hashCode()
	{
		return 3;
	}
}
