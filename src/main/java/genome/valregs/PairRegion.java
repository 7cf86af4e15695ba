/*
 * A region whose value is two doubles held in final fields. Its values are ordered numerically
 * instead of by hash code.
 */
package genome.valregs;

import bd.cgh.segment.ValuePair;

/**
 * Fixed-value region holding two numbers. getValue builds a new ValuePair on each call, so
 * setValue is unsupported.
 */
public class PairRegion extends BaseRegion<ValuePair> {
	public final double first;
	public final double second;

	public PairRegion(GenomicRange region, double first, double second) {
		super(region);
		this.first = first;
		this.second = second;
	}

	public PairRegion(int chromosome, double start, double end, double first, double second) {
		super(chromosome, start, end);
		this.first = first;
		this.second = second;
	}

	@Override
	public ValuePair getValue() {
		return new ValuePair(first, second);
	}

	@Override
	public int compareValues(Region<ValuePair> other) {
		// Orders by the first value, then the second.
		PairRegion p = (PairRegion) other;
		// Double.compare orders NaN above every other value and -0.0 below 0.0.
		int result = Double.compare(first, p.first);
		return result != 0 ? result : Double.compare(second, p.second);
	}
}
