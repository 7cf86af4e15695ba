/*
 * Applies Loess normalization separately to each group of array indices. Each group's values are
 * gathered and passed to a fresh SmoothingNormalizer with this object's smoothing parameter, and
 * the results are written back in sequence. setGroups must run before normalize for grouping to
 * take effect; without it the call falls straight through to a single SmoothingNormalizer.
 */
package bd.norvitia.operations;

import bd.bratetix.operations.LoessSmoother;
import app.norvitia.ArrayStore;
import app.ui.InputField;
import app.util.Pair;

import java.util.List;

public class GroupedOperation extends LoessSmoother implements Normalizer
{
	private List<List<Integer>> groups;

	public GroupedOperation()
	{
		this(0.2);
	}

	public GroupedOperation(double smoothingParam)
	{
		super(smoothingParam);
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof GroupedOperation)) {return false;}
		GroupedOperation algorithm = (GroupedOperation) other;
		// Groups are ignored, so two instances with equal smoothing compare equal; the constant
		// hashCode stays consistent with that.
		return getSmoothing() == algorithm.getSmoothing();
	}

	public void setGroups(List<List<Integer>> groups)
	{
		this.groups = groups;
	}

	/**
	 * Without setGroups the whole array is one group. Output follows group order, not input order: groups
	 * [[2,0],[1]] give results for inputs 2, 0, 1. Entries not covered by any group stay 0.
	 */
	@Override
	public Pair<double[],double[]> normalize(String[] genes, double[] valuesOne, double[] valuesTwo)
	{
		SmoothingNormalizer normalizer = new SmoothingNormalizer(getSmoothing());
		// GenePix, Agilent FE and custom types set no groups.
		if (groups == null) {return normalizer.normalize(genes, valuesOne, valuesTwo);}
		double[] resultsOne = new double[valuesOne.length];
		double[] resultsTwo = new double[valuesTwo.length];
		// Write position shared across groups: with groups [[2,0],[1]] the second group's result
		// lands at position 2.
		int count = 0;

		for (int i=0; i<groups.size(); i++)
		{
			List<Integer> group = groups.get(i);

			double[] groupValuesOne = new double[group.size()];
			double[] groupValuesTwo = new double[group.size()];
			String[] groupNames = new String[group.size()];
			for (int j=0; j<group.size(); j++)
			{
				// Indices come straight from the group, so each must be a valid position in both
				// value arrays.
				groupValuesOne[j] = valuesOne[group.get(j)];
				groupValuesTwo[j] = valuesTwo[group.get(j)];
			}

			Pair<double[],double[]> result =
				normalizer.normalize(groupNames, groupValuesOne, groupValuesTwo);

			for (int j=0; j<group.size(); j++)
			{
				resultsOne[count] = result.first[j];
				resultsTwo[count++] = result.second[j];
			}
		}

		return Pair.of(resultsOne, resultsTwo);
	}

	@Override
	public int hashCode()
	{
		return 7;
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
