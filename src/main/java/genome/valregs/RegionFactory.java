/*
 * Static helpers that build the right Region subclass for a position and value, plus two
 * comparators for sorting regions. The overloads that take a chromosome name resolve it with
 * GenomicRange.requireChromosomeIndex. They therefore need the organism set and throw
 * GenomeException for unknown names. createRegion with a GenomicRange unpacks it into chromosome,
 * start and end and delegates to the index-based version.
 */
package genome.valregs;

import app.util.GenomeException;

import java.util.Comparator;

/**
 * Utility class for constructing common <class>Region</class> types.
 */
public class RegionFactory {
	/**
	 * Orders regions by their positions, ignoring the values of the regions.
	 */
	public static final Comparator<Region> byPosition = new Comparator<Region> () {
		@Override
		public int compare(Region r1, Region r2) {
			// Delegates to GenomicRange.compareTo, so the order is chromosome, then midpoint, then
			// start and end.
			return r1.getRegion().compareTo(r2.getRegion());
		}
	};
	
	/**	
	 * Sorts by midpoint, ignoring the chromosome and the values of the regions.
	 */
	public static final Comparator<Region> byMidpoint = new Comparator<Region> () {
		@Override
		public int compare(Region r1, Region r2) {
			// Compares start+end sums, twice the midpoints, so no division is needed; 100-200
			// against 140-170 gives 300-310 = -10, hence -1.
			double diff = r1.getStart()+r1.getEnd()-r2.getStart()-r2.getEnd();
			return diff<0 ? -1 : diff==0 ? 0 : 1;
		}
	};
		
	public static DoubleRegion createDoubleRegion(int chr, double startPos, double endPos, double value) {
		return new DoubleRegion(chr,startPos,endPos,value);
	}
	
	public static DoubleRegion createDoubleRegion(GenomicRange region, double value) {
		return new DoubleRegion(region, value);
	}
	
	public static DoubleRegion createDoubleRegion(String chr, double startPos, double endPos, double value) throws GenomeException {
		return createDoubleRegion(GenomicRange.requireChromosomeIndex(chr),startPos,endPos,value);
	}
	
	public static IntegerRegion createIntegerRegion(int chr, double startPos, double endPos, int value) {
		return new IntegerRegion(chr,startPos,endPos,value);
	}
	
	public static IntegerRegion createIntegerRegion(GenomicRange region, int value) {
		return new IntegerRegion(region, value);
	}
	
	public static IntegerRegion createIntegerRegion(String chr, double startPos, double endPos, int value) throws GenomeException {
		return createIntegerRegion(GenomicRange.requireChromosomeIndex(chr),startPos,endPos,value);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> Region<T> createRegion(int chr, double startPos, double endPos, T value) {
		Region<T> r = null;
		
		// Picks the class from the runtime type of value, giving a specialised subclass for each
		// of the five types tested here.
		if(value instanceof Double) r=(Region<T>) new DoubleRegion(chr, startPos, endPos, (Double)value);
		else if(value instanceof Integer) r=(Region<T>) new IntegerRegion(chr, startPos, endPos, (Integer)value);
		else if(value instanceof bd.cgh.segment.TaggedPoint) {
			bd.cgh.segment.TaggedPoint tp = (bd.cgh.segment.TaggedPoint)value;
			// The TaggedPoint's first, second and tag fields become TaggedPointRegion's position,
			// point end and index.
			r=(Region<T>) new TaggedPointRegion(chr,startPos,endPos,tp.first, tp.second, tp.tag);
		} else if(value instanceof bd.cgh.segment.ValuePair) {
			bd.cgh.segment.ValuePair vp = (bd.cgh.segment.ValuePair)value;
			r=(Region<T>) new PairRegion(chr,startPos,endPos,vp.first, vp.second);
		} else if (value instanceof ArrayValue) {
			ArrayValue av = (ArrayValue)value;
			r=(Region<T>) new ArrayRegion(chr,startPos,endPos,av.value, av.arrayIndex);
		} else {
			// Any other value type, including null, which matches no instanceof test, is kept as
			// it is in a GenericRegion.
			r=new GenericRegion<T>(chr,startPos,endPos,value);
		}
		return r;
	}
	
	public static <T> Region<T> createRegion(GenomicRange region, T value) {
		return createRegion(region.getChromosome(),region.getStart(),region.getEnd(),value);
	}
	
	public static <T> Region<T> createRegion(String chr, double startPos, double endPos, T value) throws GenomeException {
		return createRegion(GenomicRange.requireChromosomeIndex(chr),startPos,endPos,value);
	}
}
