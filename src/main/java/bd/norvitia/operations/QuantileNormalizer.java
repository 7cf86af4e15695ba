/*
 * Scales an array so that a chosen quantile of its non-NaN values becomes 1, by dividing every
 * entry by that quantile's value. The two-array form applies this scaling to each array
 * independently.
 */
package bd.norvitia.operations;

import app.norvitia.ArrayStore;
import app.ui.InputField;
import app.util.Pair;

import java.util.Arrays;
import java.util.List;

public class QuantileNormalizer implements ArrayNormalizer, Normalizer
{
	private double quantile;

	public QuantileNormalizer(double quantile)
	{
		this.quantile = quantile;
	}

	@Override
	public boolean equals(Object other)
	{
		return (other instanceof QuantileNormalizer) &&
				((QuantileNormalizer) other).quantile == quantile;
	}

	@Override
	public int hashCode()
	{
		// Equal quantiles give equal hashes; for example, 0.75 gives 7.
		return (int) (quantile*10);
	}

	// implementation for ArrayNormalizer
	@Override
	public Pair<String[],double[]> normalize(String[] genes, double[] values)
	{
		// first, remove NaN values from the list so we don't skew the data
		int nonNaNs = 0;
		for (int i=0; i<values.length; i++) {if (!Double.isNaN(values[i])) {nonNaNs++;}}
		// An array with no non-NaN values is returned untouched.
		if (nonNaNs != 0)
		{
			double[] nonNanValues = new double[nonNaNs];
			for (int i=0, count=0; i<values.length; i++)
			{
				if (!Double.isNaN(values[i])) {nonNanValues[count++] = values[i];}
			}
			Arrays.sort(nonNanValues);
			// The index is the quantile fraction of the count, truncated: values [4, NaN, 2, 8, 6]
			// with quantile 0.5 sort to [2, 4, 6, 8] and pick index 2, value 6, giving [0.67, NaN,
			// 0.33, 1.33, 1].
			double quantileValue = nonNanValues[(int) (quantile*nonNanValues.length)];

			for (int i=0; i<values.length; i++)
			{
				// Division is in place, so the caller's array is altered and then returned.
				values[i] /= quantileValue;
			}
		}

		// NaNs are preserved by the math above; results are NaN.
		return new Pair<>(genes, values);
	}

	// implementation for Normalizer
	@Override
	public Pair<double[],double[]> normalize(String[] genes, double[] valuesOne, double[] valuesTwo)
	{
		Pair<String[],double[]> resultOne = normalize(genes, valuesOne);
		Pair<String[],double[]> resultTwo = normalize(genes, valuesTwo);

		return Pair.of(resultOne.second, resultTwo.second);
	}

	// implementation for Operation
	@Override
	public boolean requiresGroups()
	{
		return false;
	}

	@Override
	public void applyTo(List<ArrayStore> arrays, InputField field)
	{
		throw new UnsupportedOperationException();
	}
}
