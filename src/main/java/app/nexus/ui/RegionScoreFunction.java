/*
 * Scores a sample by the segment of its results that covers position threshold on chromosome key.
 * The score is the sign of the segment's integer state relative to 2, times direction, divided by
 * the segment length, so short gains or losses score strongest. key, valueRange, threshold and
 * direction come from the superclass, and the score is 0 with no key or no covering segment.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.model.RegionList;
import nexus.data.Sample;
import nexus.data.SampleResults;

public class RegionScoreFunction extends CachedScoreComparator
{
	private SampleResults dataSource;
	
	public RegionScoreFunction(SampleResults dataSource)
	{
		this.dataSource = dataSource;
	}

	@Override
	protected double computeScore(Sample s)
	{
		if(key == null)
			return 0.0;
		
		RegionList regions = dataSource.getSegmentValues(s).regionsOf(key);
		// A negative result encodes the insertion point, e.g. -4 becomes 3; both that entry and
		// the one before are checked, since the covering segment may start before the searched
		// range.
		int index = regions.binarySearch(valueRange);
		if(index < 0)
			index = -1 - index;
		Region atIndex = null, beforeIndex = null;
		if(index>=0 && index<regions.size())
			atIndex = regions.get(index);
		if(index-1>=0 && index-1<regions.size())
			beforeIndex = regions.get(index-1);
		
		Region bestRegion;
		if(atIndex!=null 
				&& atIndex.getChromosome()==GenomicRange.indexOfChromosome(key) 
				&& atIndex.getStart()<=threshold 
				&& threshold<=atIndex.getEnd())
			bestRegion = atIndex;
		else if(beforeIndex!=null 
				&& beforeIndex.getChromosome()==GenomicRange.indexOfChromosome(key) 
				&& beforeIndex.getStart()<=threshold 
				&& threshold<=beforeIndex.getEnd())
			bestRegion = beforeIndex;
		else
			bestRegion = null;

		if(bestRegion!=null)
		{
			// sign of the state relative to the baseline of 2, multiplied by direction
			// and divided by the length of the region
			double sign = Math.signum(((Integer)bestRegion.getValue())-2);
			// State 3, direction 1, segment 100 to 199 gives 1 / 100 = 0.01; state 2 always scores
			// 0.
			return direction*sign/(1.0+bestRegion.getEnd()-bestRegion.getStart());
		}
		else
			return 0;
	}
}
