/*
 * Immutable chromosome interval with double start and end, kept ordered so start never exceeds
 * end, plus static helpers that resolve chromosome names, parse and print ranges, and combine
 * interval lists. A single static Genome, set through setOrganism, is shared by all instances.
 * expand, the name lookups, parse, create and getGenomeMidpoint read it, so it must be set before
 * they run; the printing methods fall back to index-based names when it is null. Ranges sort by
 * chromosome and then by midpoint through compareRegions, and overlaps, contains, subtract and
 * merge treat both ends as inclusive.
 */
package genome.valregs;

import genome.model.ChromosomeInfo;
import genome.model.Genome;
import app.util.GenomeException;
import app.util.TextUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a fragment of DNA on one chromosome.
 */
public class GenomicRange implements GenomicLocation, Comparable<GenomicRange> {
	
	private static Genome organism;
	private static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance();
	/**
	 * When true, toString and toCompactString replace each coordinate with a run of x characters
	 * instead of the number; toExactString ignores it.
	 */
	public static boolean useNames = false;
	
    private final int chromosome;
    private final double start;
    private final double end;

    public GenomicRange(GenomicRange gloc) {
    	this(gloc.chromosome, gloc.start, gloc.end);
    }

    public GenomicRange(int chromosome, double start, double end) {
        this.chromosome = chromosome;
        // Reversed input is swapped, so (1, 500, 100) becomes 100-500 and start<=end holds for
        // every instance.
        if(start>end) {
        	this.start=end;
        	this.end=start;
        } else {
        	this.start=start;
        	this.end=end;
        }
    }
    
    public GenomicRange expand() {
    	// Pads the range by its own length on each side, clamped to 0 and to the chromosome's
    	// maxEnd, so 100-200 becomes 0-300. Needs setOrganism to have been called.
    	double start2 = Math.max(0, start-getLength());
    	double end2 = Math.min(end+getLength(), organism.getChromosomes()[this.chromosome].maxEnd);
    	return new GenomicRange(getChromosome(),start2,end2);
    }

    /**
     * Sets the genome.
     */
    public static Genome getOrganism(){
    	return organism;
    }

    public static void setOrganism(Genome organism){
    	GenomicRange.organism=organism;
    }

    /**
     * Gets a chromosome of the current genome by index.
     * @param index
     * @return chromosome information
     */
    public static ChromosomeInfo getChromosome(int index){
    	return organism.getChromosome(index);
    }

    /**
     * Looks up the index of a chromosome in the current organism.
     * @param chromosomeName
     * @return chromosome index, or -1 if unknown
     */
	public static int indexOfChromosome(String chromosomeName) {
		Integer result = organism.indexOf(chromosomeName);
		// Unknown names give -1 rather than an exception; the lookup needs the organism to be set.
		return result==null ? -1 : result;
	}
	
	/**
     * Looks up the index of a chromosome in the current organism.
     * @param chromosome
     * @return chromosome index
     * @throws GenomeException if the chromosome is unknown
     */
	public static int requireChromosomeIndex(String chromosome) throws GenomeException {
		int chrIndex = indexOfChromosome(chromosome);
		if(chrIndex<0) {
			throw new GenomeException("Failed to obtain chromosome " + chromosome + " for organism " + organism.getAssemblyName());
		}
		return chrIndex;
	}

    @Override
    public boolean equals(Object obj) {
    	if(obj instanceof GenomicRange) {
    		GenomicRange vr = (GenomicRange)obj;
    		return getStart()==vr.getStart() && getEnd()==vr.getEnd() && getChromosome()==vr.getChromosome();
    	}
    	return false;
    }

    @Override
    public int hashCode() {
    	// Hashes only the start, which stays consistent with equals because equal ranges share the
    	// same start.
    	return new Double(getStart()).hashCode();
    }

	/**
	 * Parses a region of the form chrN:start-end.
	 * 
	 * @return the parsed region, or null if the text is not properly formatted
	 * 		or the chromosome is unknown
	 */
	public static GenomicRange parse(String name) {
		String[] parts1 = TextUtil.split(name,':');
		// Only text that splits on ':' into exactly two parts, the first starting with chr, is
		// parsed; anything else returns null rather than throwing.
		if(parts1.length==2 && parts1[0].startsWith("chr")) {
			String[] parts2 = TextUtil.split(parts1[1],'-');
			if(parts2.length!=2) return null;
			try {
				double start=parseCoordinate(parts2[0]);
				double end=parseCoordinate(parts2[1]);
				// Written as a negation so that NaN coordinates are rejected too; reversed
				// coordinates return null here rather than being swapped as the constructor would.
				if(!(start<=end)) return null;
				int chrIdx=indexOfChromosome(parts1[0]);
				if(chrIdx<0) return null;
				return new GenomicRange(chrIdx, start, end);
			} catch(NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
	
	public static GenomicRange create(String chromosome, double start, double end) throws GenomeException {
			return new GenomicRange(requireChromosomeIndex(chromosome), start, end);
	}

	private static double parseCoordinate(String pos) {
		// Thousands separators are dropped, so 1,250,000 parses as 1250000; text without commas
		// goes straight to parseDouble.
		if(pos.indexOf(',')<0) return Double.parseDouble(pos);
		StringBuilder clean = new StringBuilder();
		for(int i=0;i<pos.length();i++) {
			char ch = pos.charAt(i);
			if(ch!=',') clean.append(ch);
		}
		return Double.parseDouble(clean.toString());
	}

	@Override
	public String toString() {
		StringBuilder name = new StringBuilder(chromosomeName());
		name.append(':');
		// Coordinates are rounded and formatted with the default-locale NumberFormat, so 1234567.4
		// prints with grouping, such as 1,234,567 in an English locale.
		name.append(useNames ? repeatX(getStart()) : NUMBER_FORMAT.format(Math.round(getStart())));
		name.append('-');
		name.append(useNames ? repeatX(getEnd()) : NUMBER_FORMAT.format(Math.round(getEnd())));		
		return name.toString();
	}
	
	public String toCompactString() {
		StringBuilder name = new StringBuilder(chromosomeName());
		name.append(':');
		name.append(useNames ? repeatX(getStart()) : NUMBER_FORMAT.format(Math.round(getStart())));
		// A zero-length range prints as a single position, such as chr1:500 instead of
		// chr1:500-500.
		if(start!=end) {
			name.append('-');
			name.append(useNames ? repeatX(getEnd()) : NUMBER_FORMAT.format(Math.round(getEnd())));
		}		
		return name.toString();
	}
	
	public String toExactString() {
		StringBuilder name = new StringBuilder(chromosomeName());
		name.append(':');
		name.append(NUMBER_FORMAT.format(Math.round(getStart())));
		name.append('-');
		name.append(NUMBER_FORMAT.format(Math.round(getEnd())));		
		return name.toString();
	}

	private String chromosomeName() {
		// Without an organism the name is chr plus the zero-based index, so index 0 gives chr0.
		if(organism!=null) {
			return organism.getName(getChromosome());
		} else {
			return "chr"+getChromosome();
		}
	}

	public static String formatNumber(double pos) {
		return NUMBER_FORMAT.format(pos);
	}

	@Override
	public double getMidpoint() {
		return (getStart() + getEnd()) / 2;
	}

	public double getLength() {
		return getEnd() - getStart();
	}

	/**
	 * Orders first by chromosome index, then by midpoint when the midpoints differ by more than
	 * 0.5. Only for near-equal midpoints does it use the floored start difference, then the
	 * floored end difference. 100-200 against 100-201 has midpoints 150 and 150.5 and equal
	 * starts, so the ends decide and give -1.
	 */
	public static int compareRegions(GenomicLocation frag1, GenomicLocation frag2) {
		if(frag1.getChromosome() != frag2.getChromosome()) {
			return frag1.getChromosome() - frag2.getChromosome();
		} else if(frag1.getMidpoint() - frag2.getMidpoint() < -0.5) {
			return -1;
		} else if(frag1.getMidpoint() - frag2.getMidpoint() > 0.5) {
			return 1;
		} else if(frag1.getStart() != frag2.getStart()) {
			// Flooring turns a fractional start gap into an int, so starts 10.0 and 10.5 give
			// floor(-0.5) = -1.
			return (int) Math.floor(frag1.getStart() - frag2.getStart());
		} else {
			return (int) Math.floor(frag1.getEnd() - frag2.getEnd());
		}
	}

	@Override
	public int compareTo(GenomicRange gr) {
		return compareRegions(this, gr);
	}

	/**
	 * Checks whether two fragments contain at least one position in common.
	 * 
	 * @param gr2
	 * @return whether the other fragment intersects this one
	 */
	public boolean overlaps(GenomicRange gr2) {
		if(getChromosome()!=gr2.getChromosome()) return false;
		// Both ends are inclusive, so ranges that only touch, such as 100-200 and 200-300, count
		// as overlapping.
		return (getStart() <= gr2.getStart() && gr2.getStart() <= getEnd()) || (gr2.getStart()<=getStart() && getStart()<=gr2.getEnd());
	}

	/**
	 * 
	 * @param gr2
	 * @return truth that this fragment wholly contains the other
	 */
	public boolean contains(GenomicRange gr2) {
		if(getChromosome()!=gr2.getChromosome()) return false;
		return (gr2.getStart()>=getStart() && gr2.getEnd()<=getEnd());
	}

	/**
	 * @param other
	 * @return truth that the midpoint of the other fragment lies on this one
	 */
	public boolean containsMidpoint(GenomicRange other) {
		double midpoint=other.getMidpoint();
		if(getChromosome()!=other.getChromosome()) return false;
		// This test is half-open: a midpoint equal to this range's end is outside, so 100-200 does
		// not contain the midpoint 200 of 190-210.
		return (getStart()<=midpoint && midpoint<getEnd());
	}

	/**
	 * Generates the minimal fragment containing this chromatin fragment and
	 * another. Does not check whether the fragments overlap.
	 * 
	 * @param frag2
	 *            other fragment
	 * @returns smallest fragment encompassing both
	 */
	public GenomicRange union(GenomicRange frag2) {
		// Takes this range's chromosome and ignores the other's, so the caller must pass a range
		// on the same chromosome.
		return new GenomicRange(this.chromosome, Math.min(this.start, frag2.start),
				Math.max(this.end, frag2.end));
	}

	/**
	 * Generates the intersection of two fragments.
	 * 
	 * @param frag2
	 * @return overlapping segment, if any
	 */
	public GenomicRange intersect(GenomicRange frag2) {
		GenomicRange result = null;
		if(this.overlaps(frag2)) {
			result = new GenomicRange(this.chromosome, Math.max(this.start,
					frag2.start), Math.min(this.end, frag2.end));
		}
		return result;
		
	}

	public List<GenomicRange> subtract(GenomicRange rhs) {
		List<GenomicRange> result = new ArrayList<GenomicRange>();
		if (!this.overlaps(rhs)) {
			result.add(new GenomicRange(this));
		} else if (rhs.contains(this)) {
			//fragment gets sheared completely
		} else if(contains(rhs)){
			// Coordinates are treated as integer positions here. With rhs inside or sharing one
			// edge, 100-200 minus 150-160 gives 100-149 and 161-200.
			if(this.start<rhs.start) result.add(new GenomicRange(this.chromosome, this.start, rhs.start-1));
			if(rhs.end<this.end) result.add(new GenomicRange(this.chromosome, rhs.end+1, this.end));
		} else {
			// A partial overlap leaves one piece: 100-200 minus 150-300 gives 100-149, and 100-200
			// minus 50-150 gives 151-200.
			if(this.start<rhs.start) {
				result.add(new GenomicRange(this.chromosome, this.start, rhs.start - 1));
			} else {
				result.add(new GenomicRange(this.chromosome, rhs.end + 1, this.end));
			}
		}
		return result;
	}

	/** Merges all overlapping regions in the two lists, assuming both are sorted. */
	public static ArrayList<GenomicRange> merge(ArrayList<GenomicRange> l1, ArrayList<GenomicRange> l2) {
		ArrayList<GenomicRange> finalized = new ArrayList<GenomicRange>(l1.size() + l2.size());
		int i = 0;
		int j = 0;
		// A range starting up to 0.00001 past the current end still joins, so one starting at
		// 200.000005 merges with one ending at 200.
		double limit=0.00001;
		while (i < l1.size() && j < l2.size()) {
			if (l1.get(i).getChromosome() == l2.get(j).getChromosome()) { 
				// in same chromosome ...
				int thisChr=l1.get(i).getChromosome();
				
				// initialize range being collected
                double leftX, leftY;
                if (l1.get(i).getStart() <= l2.get(j).getStart()) {
                    leftX=l1.get(i).getStart();
                    leftY=l1.get(i).getEnd();
					i++;
				} else {
					leftX=l2.get(j).getStart();
					leftY=l2.get(j).getEnd();
					j++;
				}

                //consume any chunks that extend span
                boolean flag;
                // Repeatedly absorbs the next range from either list while it starts within the
                // span, stretching the end; 100-200, 150-300 and 290-400 merge into 100-400.
                do {
	                flag=false;
	                if(i < l1.size() && (l1.get(i).getChromosome()==thisChr) && l1.get(i).getStart() <= leftY+limit ) {
	                    flag=true;
	                	leftY = Math.max(leftY, l1.get(i).getEnd());
						i++;
	                }
	                if(j < l2.size() &&  (l2.get(j).getChromosome()==thisChr) && l2.get(j).getStart() <= leftY+limit ) {
	                    flag=true;
	                	leftY = Math.max(leftY, l2.get(j).getEnd());
						j++;
	                }
                } while(flag);

                finalized.add(new GenomicRange(thisChr, leftX, leftY));
            } else if( l1.get(i).getChromosome() - l2.get(j).getChromosome() < 0) {
            	int thisChr=l1.get(i).getChromosome();
            	for(;i<l1.size() && (thisChr==l1.get(i).getChromosome());i++) {
            		finalized.add(l1.get(i));
            	}
			} else {
            	int thisChr=l2.get(j).getChromosome();
            	for(;j<l2.size() && (thisChr==l2.get(j).getChromosome());j++) {
            		finalized.add(l2.get(j));
            	}
			}
        }
		while (i < l1.size()) {
			finalized.add(l1.get(i));
			++i;
		}
		while (j < l2.size()) {
			finalized.add(l2.get(j));
			++j;
		}
		return finalized;
	}
	
	public static String[] getChromosomeNames() {
		return organism.getNames();
	}
	
	public static int getChromosomeCount() {
		return organism.getNames().length;
	}

	public String getChromosomeName() {
		return organism.getNames()[getChromosome()];
	}

	public static String nameOfChromosome(int chromosome) {
		// Without an organism the name uses the one-based number, so index 0 gives chr1.
		return organism==null ? "chr"+(chromosome+1) : organism.getNames()[chromosome];
	}
	
	private static String repeatX(double d) {
		if(d<=1) return "x";
		else {
			// The length grows with the natural log of the rounded position: 1000 gives
			// floor(6.91)+1 = 7 x characters, and positions up to 1 give a single x.
			int s=1+(int)Math.floor(Math.log(Math.round(d)));
			StringBuffer buf = new StringBuffer(s);
			for(int i=0;i<s;i++) {
				buf.append('x');
			}
			return buf.toString();
		}
	}

	public boolean isBefore(int chromosome, double position) {
		// Compares the midpoint, not the start, against the position on the same chromosome.
		return this.chromosome < chromosome || (this.chromosome==chromosome && getMidpoint()<position);
	}
	
	@Override
	public int getChromosome() {
		return chromosome;
	}

	@Override
	public double getStart() {
		return start;
	}

	@Override
	public double getEnd() {
		return end;
	}
	
	public double getGenomeMidpoint() {
		// Adds the value getLengthOf reports for this chromosome's name to the midpoint; needs the
		// organism to be set.
		return organism.getLengthOf(organism.getName(chromosome))+getMidpoint();
	}
}
