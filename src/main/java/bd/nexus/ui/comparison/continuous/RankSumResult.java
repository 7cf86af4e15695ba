/*
 * Compares values inside and outside a mask with a rank-sum test, giving an analytic p-value and
 * one read from a permutation distribution cache. It splits values and genotypes into the two
 * groups, builds one test per non-empty group and keeps each group's median. The q-value is only
 * stored and returned.
 */
package bd.nexus.ui.comparison.continuous;

import app.math.RankSumTest;
import app.util.ArrayUtils;
import app.util.Numbers;

public class RankSumResult implements ContinuousResult
{
	public final double meanIn, meanOut;
	public final int inCount, outCount;
	private final double pValue;
	private final double distPValue;
	private double qValue;
	
	public RankSumResult( boolean[] mask, double[] values, boolean[] genotypes, DistributionCache cache )
	{
		// The mask, values and genotypes must be the same length; each true entry goes to the IN
		// group.
		int count = 0;
		for(boolean b : mask )
			if( b )
				count++;
		
		inCount = count;
		outCount = mask.length - count;
		
		// The largest value stands in for a group's median when that median is not finite.
		double maxValue = ArrayUtils.maxDouble( values );
		
		// group1 = IN, group2 = OUT
		double[] group1 = new double[ inCount ];
		boolean[] gt1 = new boolean[ inCount ];
		
		double[] group2 = new double[ outCount ];
		boolean[] gt2 = new boolean[ outCount ];
		
		int i1 = 0, i2 = 0;
		for( int i = 0; i < mask.length; i++ )
		{
			if( mask[i] )
			{
				group1[ i1 ] = values[ i ];
				gt1[ i1 ] = genotypes[ i ];
				i1++;
			}
			else
			{
				group2[ i2 ] = values[ i ];
				gt2[ i2 ] = genotypes[ i ];
				i2++;
			}
		}
		
		// Null for an empty group, so a mask of all true or all false leaves one side null.
		RankSumTest in = createTest(group1,gt1);
		meanIn = meanOrDefault(in, maxValue);
		
		RankSumTest out = createTest(group2,gt2);
		meanOut = meanOrDefault(out, maxValue);
		
		// A comparison with one group empty is not tested: both p-values become 1 and the empty
		// side's median stays NaN.
		if( in == null || out == null )
		{
			pValue = 1;
			distPValue = 1;
			return;
		}
		
		double u = in.chiSquare( out );
		
		pValue = RankSumTest.chiSquarePValue( u );
		
		// Reads the cached distribution for groups of inCount values at the negated statistic.
		distPValue = cache.cumulativeProbability( inCount, -u );
	}

	/**
	 * Returns the group's median, not its mean: NaN for a null test, or max when the median is not
	 * finite.
	 */
	private static double meanOrDefault(RankSumTest test, double max)
	{
		if( test == null )
			return Double.NaN;
		
		double mean1 = test.median();
		if( !Numbers.isFinite( mean1 ) )
			mean1 = max;
		
		return mean1;
	}

	private static <T> RankSumTest createTest(double[] group1, boolean[] gt1)
	{
		if( group1.length == 0 )
			return null;
		
		return new RankSumTest( group1, gt1 );
	}

	@Override
	public double pValue()
	{
		return pValue;
	}
	
	public double distPValue()
	{
		return distPValue;
	}

	@Override
	public double meanIn()
	{
		return meanIn;
	}

	@Override
	public double meanOut()
	{
		return meanOut;
	}
	
	@Override
	public int inCount()
	{
		return inCount;
	}

	@Override
	public int outCount()
	{
		return outCount;
	}

	@Override
	public double stdDev()
	{
		return Double.NaN;
	}
	
	/**
	 * Ignores a NaN side, so with both sides NaN the result is NaN.
	 */
	@Override
	public double min()
	{
		if( Double.isNaN( meanIn ) )
			return meanOut;
		if( Double.isNaN( meanOut ) )
			return meanIn;
		return Math.min( meanIn, meanOut );
	}
	
	@Override
	public double max()
	{
		if( Double.isNaN( meanIn ) )
			return meanOut;
		if( Double.isNaN( meanOut ) )
			return meanIn;
		return Math.max( meanIn, meanOut );
	}

	@Override
	public void setQValue(double qValue)
	{
		this.qValue = qValue;
	}
	
	@Override
	public double qValue()
	{
		return qValue;
	}
}
