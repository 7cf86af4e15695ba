/*
 * Genomic range holding a fixed int value; setValue always throws.
 */
package genome.valregs;

import app.util.IntArrayList2;

import java.util.List;

public class IntegerRegion extends BaseRegion<Integer> {
	public final int value;
	
	public IntegerRegion(GenomicRange region, int value) {
		super(region);
		this.value=value;
	}

	public IntegerRegion(int chromosome, double start, double end, int value) {
		super(chromosome, start, end);
		this.value=value;
	}

	@Override
	public Integer getValue() {
		return value;
	}

	@Override
	public void setValue(Integer value) {
		throw new UnsupportedOperationException();
	}

	public List<Integer> newIntegerList() {
		return new IntArrayList2();
	}

	@Override
	public int compareValues(Region<Integer> val2) {
		int myvalue=value;
		int theirvalue=((IntegerRegion)val2).value;
		// An explicit comparison instead of subtraction keeps the sign right for far-apart values,
		// where Integer.MIN_VALUE minus 1 would overflow to a positive number.
		return myvalue<theirvalue ? -1 : myvalue==theirvalue ? 0 : 1;
	}
}
