/*
 * Summarizer that returns its names and values arrays unchanged; every instance equals every other
 * and all share hash code 5.
 */
package bd.norvitia.operations;

import bd.bratetix.operations.Summarizer;
import app.util.Pair;

public class IdentityNormalizer implements Summarizer
{
	public IdentityNormalizer()
	{
	}

	@Override
	public Pair<String[],double[]> summarize(String[] names, double[] values)
	{
		return Pair.of(names, values);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof IdentityNormalizer;
	}

	@Override
	public int hashCode()
	{
		return 5;
	}
}
