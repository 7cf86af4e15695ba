/*
 * Fulfils both normalizer contracts by returning the very arrays it receives, unchanged. It never
 * asks for groups, and applyTo always throws UnsupportedOperationException.
 */
package bd.norvitia.operations;

import app.norvitia.ArrayStore;
import app.ui.InputField;
import app.util.Pair;

import java.util.List;

public class PassThroughNormalizer implements Normalizer, ArrayNormalizer
{
	public PassThroughNormalizer()
	{
	}

	@Override
	public Pair<double[],double[]> normalize(String[] genes, double[] values, double[] valuesTwo)
	{
		// Gene names are ignored in the two-array form.
		return Pair.of(values, valuesTwo);
	}

	@Override
	public Pair<String[],double[]> normalize(String[] genes, double[] values)
	{
		return new Pair<>(genes, values);
	}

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
