/*
 * An immutable tuple of four values, any of which may be null. Two quads are equal when all four
 * positions are equal, and toString lists the four in order.
 */
package app.util;

public class Quad<U, V, W, X> {
	static final long serialVersionUID = 11382277492872L;

	public final U first;

	public final V second;

	public final W third;

	public final X fourth;

	public Quad(U a, V b, W c, X d) {
		first = a;
		second = b;
		third = c;
		fourth = d;
	}

	/**
	 * Static factory method. Provides limited type inference.
	 */
	public static <U, V, W, X> Quad<U, V, W, X> of(U a, V b, W c, X d) {
		return new Quad<U, V, W, X>(a, b, c, d);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Quad) {
			Quad<?, ?, ?, ?> other = (Quad<?, ?, ?, ?>) o;
			return equalsNullSafe(first, other.first)
					&& equalsNullSafe(second, other.second)
					&& equalsNullSafe(third, other.third)
					&& equalsNullSafe(fourth, other.fourth);
		} else {
			return false;
		}
	}

	private static boolean equalsNullSafe(Object a, Object b) {
		// Two nulls count as equal; a null never equals a non-null value.
		return a == null ? b == null : a.equals(b);
	}

	private static int hashNullSafe(Object a) {
		return a == null ? 0 : a.hashCode();
	}

	@Override
	public int hashCode() {
		// Unsigned shift binds tighter than XOR, so each hash is shifted before XOR. A shift of 31
		// leaves only the fourth hash's top bit, 0 or 1.
		return hashNullSafe(first) ^ hashNullSafe(second) >>> 8
				^ hashNullSafe(third) >>> 16 ^ hashNullSafe(fourth) >>> 31;
	}

	@Override
	public String toString() {
		return "Quad(" + first + " , " + second + " , "+ third + " , " + fourth + ")";
	}

}
