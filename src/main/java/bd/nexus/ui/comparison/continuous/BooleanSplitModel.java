/*
 * Supplies rank-test permutation distributions for one fixed set of values and a boolean mask,
 * building each for the group size and permutation count it is asked for.
 */
package bd.nexus.ui.comparison.continuous;

public class BooleanSplitModel extends DistributionCache
{
	private double[] values;
	private boolean[] mask;
	
	public BooleanSplitModel( double[] values, boolean[] mask, int permutationCount )
	{
		super( values.length, permutationCount );
		this.values = values;
		this.mask = mask;
	}
	
	@Override
	protected PermutationDistribution createDistribution( int groupSize, int permutationCount )
	{
		return new RankTestDistribution( values, mask, groupSize, permutationCount );
	}
}
