/*
 * Mutable pairing of a GenomicRange with a value of any type, used when no specialised region
 * class fits. compareTo sorts by range first and breaks ties by the values' hash codes. equals and
 * hashCode use the range together with the value's own equals and hashCode. The range is fixed
 * once built, and only the value can be replaced, through setValue.
 */
package genome.valregs;

import app.util.Converter;
import app.util.GenomeException;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs a position and a value.
 */
public class GenericRegion<T> implements Region<T>, Comparable<Region<T>> {
	private final GenomicRange region;
	private T value;

    public GenericRegion(GenomicRange region, T value) {
		// Only this constructor checks for null; the others always build their own range.
		if(region==null) throw new IllegalArgumentException();
    	this.region=region;
    	this.value=value;
    }

    public GenericRegion(int chromosome, double start, double end, T value) {
		region=createRegion(chromosome, start, end);
    	this.value=value;
    }
    
    public GenericRegion(String chromosome, double start, double end, T value) throws GenomeException {
        // Throws GenomeException when the chromosome name is unknown to the current organism,
        // because create resolves it through requireChromosomeIndex.
        region=GenomicRange.create(chromosome, start, end);
    	this.value=value;
    }
    
	@Override
	public int compareByRegion(Region r2) {
		return getRegion().compareTo(r2.getRegion());
	}
    
    @Override
    public int compareTo(Region<T> r2) {
		int result =getRegion().compareTo(r2.getRegion());
		if(result==0) {
			int v1hash = getValue()==null ? 0 : getValue().hashCode();
			int v2hash = r2.getValue()==null ? 0 : r2.getValue().hashCode();
			// Ties on position fall back to the values' hash codes, with null counting as 0;
			// hashes 5 and 9 give -1, and equal hashes give 0.
			return v1hash<v2hash ? -1 : v1hash==v2hash ? 0 : 1; 
		} else return result;
    }

    @Override
    public boolean equals(Object obj) {
    	if(obj instanceof Region) {
    		Region<T> vr = (Region<T>)obj;
    		// Accepts any Region implementation, not only GenericRegion, and compares ranges with
    		// GenomicRange.equals and values null-safely.
    		return getRegion().equals(vr.getRegion()) && (getValue()==null ? vr.getValue()==null : getValue().equals(vr.getValue()));
    	}
    	return false;
    }
    
    @Override
    public int hashCode() {
    	return getRegion().hashCode() ^ (getValue()==null ? 0 : getValue().hashCode()); 
    }
    
    @Override
    public String toString() {
    	return "ValuedRegion[" + getRegion().toString() + "=" + getValue().toString() + "]";
    }

	/**
	 * Creates the GenomicRange to be used by this region.
	 */
	private GenomicRange createRegion(int chromosome, double start, double end) {
		return new GenomicRange(chromosome, start, end);
	}

	@Override
	public GenomicRange getRegion() {
		return region;
	}

	/**
	 * Gets the value of this region.
	 * @return the region's value.
	 */
	@Override
	public T getValue() {
		return value;
	}
	
	@Override
	public void setValue(T value) {
		this.value=value;
	}
	
	@Override
	public int getChromosome() {
		return this.region.getChromosome();
	}

	@Override
	public double getStart() {
		return this.region.getStart();
	}

	@Override
	public double getEnd() {
		return this.region.getEnd();
	}

	@Override
	public double getMidpoint() {
		return this.region.getMidpoint();
	}
	
	public T currentValue() {
		return getValue();
	}

	public List<T> newList() {
		return new ArrayList<T>();
	}
	
	@Override
	public String toLabeledString(Converter<T,String> labeler) {
		return getRegion().toCompactString() + "=" + labeler.apply(getValue());
	}

	@Override
	public int compareValues(Region<T> r2) {
		int v1hash = getValue()==null ? 0 : getValue().hashCode();
		int v2hash = r2.getValue()==null ? 0 : r2.getValue().hashCode();
		return v1hash<v2hash ? -1 : v1hash==v2hash ? 0 : 1; 
	}
}
