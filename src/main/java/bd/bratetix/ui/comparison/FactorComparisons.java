/*
 * Holds a list of factor names together with a list of comparisons, both returned exactly as they
 * were given to the constructor.
 */
package bd.bratetix.ui.comparison;

import app.bratetix.data.Comparison;

import java.util.List;

public class FactorComparisons
{
	private List<String> factorNames;
	private List<Comparison> comparisons;

	public FactorComparisons(List<String> factorNames, List<Comparison> comparisons)
	{
		this.factorNames = factorNames;
		this.comparisons = comparisons;
	}

	public List<String> getFactorNames()
	{
		return factorNames;
	}

	public List<Comparison> getComparisons()
	{
		return comparisons;
	}
}
