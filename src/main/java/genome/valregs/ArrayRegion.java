/*
 * Genomic range carrying a fixed measurement and the index of the array it came from, exposed to
 * the region framework as an ArrayValue.
 */
package genome.valregs;

import java.util.ArrayList;
import java.util.List;

public class ArrayRegion extends BaseRegion<ArrayValue> {
	public final double value;
	public final int arrayIndex;
	
	public ArrayRegion(GenomicRange region, double value, int arrayIndex) {
		super(region);
		this.value=value;
		this.arrayIndex = arrayIndex;
	}

	public ArrayRegion(int chromosome, double start, double end, double value, int arrayIndex) {
		super(chromosome, start, end);
		this.value=value;
		this.arrayIndex = arrayIndex;
	}

	@Override
	public ArrayValue getValue() {
		// Builds a fresh ArrayValue from the two final fields on every call, and setValue throws,
		// so the value never changes.
		return new ArrayValue(value, arrayIndex);
	}

	@Override
	public void setValue(ArrayValue value) {
		throw new UnsupportedOperationException();
	}

	public List<ArrayValue> newArrayValueList() {
		return new ArrayList<ArrayValue>();
	}

	@Override
	public int compareValues(Region<ArrayValue> other) {
		// Orders by measurement only, so regions from different arrays with equal values compare
		// as 0; the other region must be an ArrayRegion or the cast throws ClassCastException.
		return Double.compare(value, ((ArrayRegion)other).value);
	}
}
