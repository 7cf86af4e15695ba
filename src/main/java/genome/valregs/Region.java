/*
 * The type region code works with. Implementors supply the position and value, and the defaults
 * derive the range, midpoint, text and several orderings. setValue and addChild throw unless
 * overridden. The natural order compares GenomicRange positions first, then the values' hash
 * codes, so any two regions can be compared whatever their value class.
 */
package genome.valregs;

import app.util.Converter;

import java.util.Objects;

/**
 * A genomic range that carries a value. Regions order by position first.
 */
public interface Region<T> extends GenomicLocation, Comparable<Region<T>> {

	T getValue();

	/**
	 * Fixed-value regions do not support this.
	 */
	default void setValue(T value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The range this region covers.
	 */
	default GenomicRange getRegion() {
		// Builds a new GenomicRange on every call.
		return new GenomicRange(getChromosome(), getStart(), getEnd());
	}

	/**
	 * Same as getRegion.
	 */
	default GenomicRange getRange() {
		return getRegion();
	}

	/**
	 * Same as getRegion.
	 */
	default GenomicRange getLocation() {
		return getRegion();
	}

	@Override
	default double getMidpoint() {
		// Example: a start of 10 and an end of 30 give 20.
		return (getStart() + getEnd()) / 2;
	}

	/**
	 * The kind of the region, which is its value.
	 */
	default T getKind() {
		return getValue();
	}

	/**
	 * The region itself as its value type, for regions that are their own value.
	 */
	default T self() {
		return getValue();
	}

	/**
	 * Compares positions only.
	 */
	default int compareByRegion(Region r2) {
		// The ordering of chromosome, start and end is whatever GenomicRange.compareTo defines.
		return getRegion().compareTo(r2.getRegion());
	}

	/**
	 * Same as compareByRegion.
	 */
	default int compareLocation(Region r2) {
		return compareByRegion(r2);
	}

	/**
	 * Compares values only. The default orders by the values' hash codes, null counting as 0.
	 */
	default int compareValues(Region<T> r2) {
		int v1hash = getValue() == null ? 0 : getValue().hashCode();
		int v2hash = r2.getValue() == null ? 0 : r2.getValue().hashCode();
		// Compares by sign instead of subtracting, so large hash codes cannot overflow.
		return v1hash < v2hash ? -1 : v1hash == v2hash ? 0 : 1;
	}

	/**
	 * Orders by the regions' own hash codes.
	 */
	default int compareByHash(Region<T> r2) {
		int h1 = hashCode();
		int h2 = r2.hashCode();
		// Regions whose hash codes are equal compare as 0, even if they differ.
		return h1 < h2 ? -1 : h1 == h2 ? 0 : 1;
	}

	/**
	 * Position first, then the values' hash codes (null counting as 0), as GenericRegion does:
	 * the subclasses' compareValues take only regions of their own kind, and a search key (a
	 * GenericRegion with a null value) may tie a region's position.
	 */
	@Override
	default int compareTo(Region<T> r2) {
		int result = compareByRegion(r2);
		// Example: two regions on the same range whose values hash to 3 and 7 give a negative
		// result. Equal hashes give 0 even for different values, so compareTo can tie regions that
		// equals tells apart.
		return result != 0 ? result : Integer.compare(Objects.hashCode(getValue()), Objects.hashCode(r2.getValue()));
	}

	/**
	 * The compact range, "=", and the value as the labeler gives it.
	 */
	default String toLabeledString(Converter<T, String> labeler) {
		// The labeler is called with the value even when it is null.
		return getRegion().toCompactString() + "=" + labeler.apply(getValue());
	}

	/**
	 * Same as toLabeledString.
	 */
	default String describe(Converter<T, String> describer) {
		return toLabeledString(describer);
	}

	/**
	 * Regions hold no children unless a subclass says so.
	 */
	default void addChild(T child) {
		// Throws unless a subclass overrides it.
		throw new UnsupportedOperationException();
	}
}
