package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.model.Genome;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.util.InvalidInputException;

import java.awt.Point;

/**
 * Axis over the intervals of a region map, either for the whole genome or for
 * the selected chromosome.  The
 * {@link #computeTickPoint(String, double, String, double)} method converts a
 * genomic range {@code (chromosome,start,end)} into a pair of indexes on the
 * interval set.
 */
public class IntervalAxis extends AxisRuler
{
	/**
	 * The dataset never changes; intervals switches between its whole-genome set and one
	 * chromosome's set.
	 */
	protected final RegionMap<String> dataSet;
	protected RegionList<String> intervals;
	

	/**
	 * Construct an axis for being attached to the given dataset.
	 */
	public IntervalAxis( Genome genome, RegionMap<String> data)
	{	super(genome);
		this.dataSet= data;
		this.intervals= dataSet.allRegions();
	}
	

	@Override
	protected void updateLayout()
	{
		// A null chromosome means the axis spans the whole genome.
		if (chromosome == null)
			intervals= dataSet.allRegions();
		else  // initialize fields to chromosome's interval set
			intervals= dataSet.regionsOf( chromosome);
	}
	

	@Override
	protected Point computeTickPoint( String chr1, double pos1, String chr2, double pos2)
	{
		// An unusable chromosome or position yields no tick point (null) rather than an exception.
		try {
			return findIndexRange(
				intervals, chr1, pos1, chr2, pos2
				);
		}
		catch( InvalidInputException x) {
			return null;
		}
	}
	
	
	/**
	 * Determine a range of indices over an existing interval set that covers a given
	 * genomic range.
	 */
	private static <T> Point findIndexRange( RegionList<T> entries,
		String chr1, double pos1, String chr2, double pos2
		) //
		throws InvalidInputException
	{
		int ch1= GenomicRange.indexOfChromosome( chr1);
		int ch2= GenomicRange.indexOfChromosome( chr2);
		
		int index1= entries.binarySearch( RegionFactory.<T>createRegion( chr1, pos1,pos1, null));
		// A negative result encodes the insertion point as -(point)-1; for example, -4 becomes 3.
		if (index1 < 0)  index1= -index1-1;
		int index2= index1;
		// note we can rely only on the end position for first range limit
		while (index1 > 0 && entries.get( index1-1).getChromosome()==ch1)
		{
			index1--;
			if (entries.get( index1).getEnd() >= pos1)
				index2= index1;
		}

		int index3= entries.binarySearch( RegionFactory.<T>createRegion( chr2, pos2,pos2, null));
		if (index3 < 0)  index3= -index3-1;
		int index4= index3;
		// note for last range limit we can rely only on the start position
		while (index3 < entries.size() && entries.get( index3).getChromosome()==ch2)
		{
			if (entries.get( index3++).getStart() <= pos2)
				index4= index3;
		}

		return new Point( index2, index4);
	}
	
	
	/**
	 * Return the interval of the current interval set that matches the given region.
	 * @return an interval, or null.
	 */
	public Region<String> getRegionAt( Region<String> r)
	{
		int index= intervals.binarySearch( r);
		if (index >= 0 && index < intervals.size())
			return intervals.get( index);
		else
			return null;
	}

	
	@Override
	protected int indexAt( String chromosome, double pos)
	{
		int ch= GenomicRange.indexOfChromosome( chromosome);
		return SegmentStats.indexAtOrAfter( intervals, ch, pos);
	}

	private String nearestChromosome( double pos)
	{
		// Negative positions count as 0. The result is null when no chromosome length is at or
		// below pos.
		if (pos < 0)
			pos= 0;
		double len0= Double.NEGATIVE_INFINITY;
		String key0= null;
		for (String key  :  genome.getNames())
		{
			double len1= genome.getLengthOf( key);
			if (len0 < len1 && len1 <= pos)
			{	len0= len1;
				key0= key;
			}
		}
		return key0;
	}
	
	
	@Override
	protected double getStart( int i)
	{
		Region<String> r= intervals.get( i);
		// Axis coordinate is the chromosome offset plus the local start; for example, offset 1000
		// and start 250 give 1250.
		return genome.getLengthOf( r.getRegion().getChromosomeName()) + r.getStart();
	}
	

	@Override
	protected double getEnd( int i)
	{
		Region<String> r= intervals.get( i);
		return genome.getLengthOf( r.getRegion().getChromosomeName()) + r.getEnd();
	}


	@Override
	protected String getLabel( int i)
	{
		return intervals.get( i).getValue();
	}


	@Override
	protected int getCount()
	{
		return intervals.size();
	}
	

	public int count() {  return getCount();  }

	
	/**
	 * Return the axis's internal index of the given interval,
	 * or -1 if no such interval.
	 */
	public int indexOfEntry( Region<String> r)
	{
		int index= intervals.binarySearch(r);
		if (index >= 0 && index < intervals.size())
			return index;
		else
			return -1;
	}

	/**
	 * Return the axis's internal index of the interval found by the
	 * midpoint of the given region, or -1 if none.
	 */
	public int indexOfPosition( Region<String> r)
	{
		int index= intervals.binarySearchWith( r, RegionFactory.byMidpoint);
		if (index >= 0 && index < intervals.size())
			return index;
		else
			return -1;
	}
	
	
	/**
	 * Return the interval at axis position {@code x}, allowing a margin of
	 * {@code y} around each interval, or null if none found.
	 * @return a region annotation for a range plot, or null.
	 */
	public Region<String> findInterval( double x, double y)
	{
		if (getCount() == 0)
			return null;
		
		String key;  int pos;
		// With a chromosome selected, x is already chromosome-local; otherwise the chosen
		// chromosome's offset is subtracted.
		if (chromosome != null)
		{	key= chromosome;
			pos= (int) Math.round( x);
		}
		else
		{	key= nearestChromosome( x);
			pos= (int) Math.round( x - genome.getLengthOf( key));
		}
		
		int index= indexAt( key, pos);
		// y widens both ends. For an interval spanning 100 to 200 with y 5, any x from 95 to 205
		// matches.
		if (index >= 0 && getStart(index) - y <= x  &&  x <= getEnd(index) + y)
			return intervals.get( index);
		else
			return null;
	}
	

	/**
	 * The label of the axis is the selected chromosome; null shows the whole genome.
	 */
	@Override
	public void setLabel( String label)
	{
		setChromosome( label);
	}


	/**
	 * Access the region entry at the given index.
	 */
	public Region<String> getInterval( int i)
	{
		return intervals.get(i);
	}

}
