/*
 * Keeps chromosome, start and end in public final fields, swapping reversed ends at construction.
 * Range, midpoint, equality, hash and text are derived from these fields plus the subclass's
 * getValue.
 */
package genome.valregs;

/**
 * A region whose position is kept in plain fields. Subclasses supply the value.
 */
public abstract class BaseRegion<T> implements Region<T> {
	public final int chromosome;
	public final double start;
	public final double end;

	/**
	 * Copies the range's fields. The other constructor still swaps the ends if they are reversed.
	 */
	protected BaseRegion(GenomicRange region) {
		this(region.getChromosome(), region.getStart(), region.getEnd());
	}

	protected BaseRegion(int chromosome, double start, double end) {
		this.chromosome = chromosome;
		// Reversed ends are swapped, as GenomicRange does.
		if (start > end) {
			this.start = end;
			this.end = start;
		} else {
			this.start = start;
			this.end = end;
		}
	}

	@Override
	public GenomicRange getRegion() {
		// Builds a new GenomicRange on each call.
		return new GenomicRange(chromosome, start, end);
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

	@Override
	public double getMidpoint() {
		// Example: a start of 100 and an end of 300 give 200.
		return (start + end) / 2;
	}

	@Override
	public boolean equals(Object obj) {
		// Accepts any Region class, not only BaseRegion, if the position and value are equal.
		if (obj instanceof Region) {
			Region<?> r = (Region<?>) obj;
			Object v = getValue();
			return chromosome == r.getChromosome() && start == r.getStart() && end == r.getEnd()
					&& (v == null ? r.getValue() == null : v.equals(r.getValue()));
		}
		return false;
	}

	@Override
	public int hashCode() {
		Object v = getValue();
		// Combines the range's hash with the value's hash by XOR, with a null value adding 0.
		return getRegion().hashCode() ^ (v == null ? 0 : v.hashCode());
	}

	@Override
	public String toString() {
		return getRegion().toString() + "=" + getValue();
	}
}
