/*
 * Genomic range with a fixed double value; setValue always throws, so the value set at
 * construction stays for the region's lifetime.
 */
package genome.valregs;

import app.util.DoubleList;

import java.io.Serializable;
import java.util.List;

public class DoubleRegion extends BaseRegion<Double> implements Serializable {
	private static final long serialVersion = 2226372235622736122L;
	public final double value;
	
	public DoubleRegion(GenomicRange region, double value) {
		super(region);
		this.value=value;
	}

	public DoubleRegion(int chromosome, double start, double end, double value) {
		super(chromosome, start, end);
		this.value=value;
	}

	@Override
	public Double getValue() {
		return value;
	}

	@Override
	public void setValue(Double value) {
		throw new UnsupportedOperationException();
	}

	public List<Double> newDoubleList() {
		return new DoubleList();
	}

	@Override
	public String toString() {
		// Prints the chromosome name, start, end and value; a range 100-200 with value 2.5 ends
		// with ": 100.0 - 200.0=2.5".
		return GenomicRange.nameOfChromosome(getChromosome()) + ": " + getStart() + " - " + getEnd() + "=" + value;
	}

	@Override
	public int compareValues(Region<Double> val2) {
		// The other region must be a DoubleRegion, or the cast throws ClassCastException.
		return Double.compare(value, ((DoubleRegion)val2).value);
	}
}
