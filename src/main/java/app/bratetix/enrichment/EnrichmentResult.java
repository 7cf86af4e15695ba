/*
 * Holds the counts for one factor:value pair in one title group against all samples with a title
 * value, and fixes its p-value once at construction from those counts. Results order and compare
 * equal by group, then factor, then factor value.
 */
package app.bratetix.enrichment;

import app.math.ContingencyTests;

public class EnrichmentResult implements Comparable<EnrichmentResult> 
{
	// immutable data
	final String group;
	final String factor;
	final String factorValue;
	final int countInGroup;
	final int groupSize;
	final int countSelected;
	final int selectedSize;
	final double pValue;
	
	public EnrichmentResult(String group, String factor, String factorValue, int countInGroup, int groupSize, int countSelected, int selectedSize)
	{
		this.group = group;
		this.factor = factor;
		this.factorValue = factorValue;
		this.countInGroup = countInGroup;
		this.groupSize = groupSize;
		this.countSelected = countSelected;
		this.selectedSize = selectedSize;

		// The p-value depends only on final fields, so it is computed here once and never goes
		// stale.
		this.pValue = ContingencyTests.hypergeometricTail(this.selectedSize, this.groupSize, this.countSelected, this.countInGroup);;
	}
	
	public double getPercentInGroup()
	{
		// The 100d forces double arithmetic: 1 of 3 gives 33.33 rather than an integer-truncated
		// 33. A zero groupSize gives NaN or Infinity, not an exception.
		return countInGroup * 100d / groupSize;
	}
	
	public double getPercentSelected()
	{
		return countSelected * 100d / selectedSize;
	}

	@Override
	public int compareTo(EnrichmentResult other)
	{
		// Compares the same three fields that equals tests, so sorting agrees with equality.
		int result = group.compareTo(other.group);
		
		if (result != 0)
			return result;
		
		result = factor.compareTo(other.factor);
		
		if (result != 0)
			return result;

		result = factorValue.compareTo(other.factorValue);
		
		return result;
	}
	
	@Override
	public int hashCode()
	{
		return 0;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof EnrichmentResult)
		{
			EnrichmentResult other = (EnrichmentResult) o;
			return group.equals(other.group) && factor.equals(other.factor) && factorValue.equals(other.factorValue); 
		}
		
		return false;
	}
}
