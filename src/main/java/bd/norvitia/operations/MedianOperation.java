/*
 * Group summarizer that reduces replicates to their median, first sorting the list in place
 * because Colt's median expects sorted data.
 */
package bd.norvitia.operations;

import bd.bratetix.operations.GroupSummarizer;
import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

public class MedianOperation extends GroupSummarizer
{
	@Override
	protected double reduce(DoubleArrayList reps)
	{
		reps.sort();
		return Descriptive.median(reps);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof MedianOperation;
	}

	@Override
	public int hashCode()
	{
		return 4;
	}
}
