package bd.bratetix.ui.comparison;

import app.bratetix.data.Comparison;
import app.bratetix.data.FactorValue;
import app.bratetix.data.FactorValues;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the ComparisonStrategy interface to create comparison results
 * in which the baseline is a merged set of all other datasets of the experiment.
 */
public class OthersBaselineBuilder implements ComparisonStrategy
{
	/**
	 * Constructs a new <code>OthersBaselineBuilder</code> object.
	 */
	public OthersBaselineBuilder ()
	{
		// default constructor
	}
	
	/**
	 * Unsupported overload that always returns null. Callers must use the List version.
	 */
	public Comparison[] createComparisons (FactorValue[] valueSets)
	{
		// unsupported operation
		return null;
	}

	/**
	 * @see bd.bratetix.ui.comparison.ComparisonStrategy#createComparisons(java.util.List)
	 */
	@Override
	public List<Comparison> createComparisons (List<FactorValues> valueSets)
	{
		// Builds one comparison per value set: that set alone is the experiment and all others are
		// the baseline. For sets A, B and C this gives A vs {B,C}, B vs {A,C} and C vs {A,B}. An
		// empty list yields no comparisons, and a single set yields one with an empty baseline.
		List<Comparison> retVal = new ArrayList<Comparison> (valueSets.size ());
		for (int idx = 0; idx < valueSets.size (); idx++)
		{
			List<FactorValues> experimentSide = new ArrayList<FactorValues> (1);
			List<FactorValues> baselineSide = new ArrayList<FactorValues> (valueSets.size () - 1);

			for (int i = 0; i < valueSets.size (); i++)
			{
				if (idx == i)
					experimentSide.add (valueSets.get (i));
				else
					baselineSide.add (valueSets.get(i));
			}

			retVal.add (new Comparison (experimentSide, baselineSide, 0));
		}
		
		return retVal;
	}

	@Override
	public String validate ()
	{
		// baseline is always valid
		return null;
	}
}
