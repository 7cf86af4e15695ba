/*
 * Wraps one float so that region scores sort, hash and print by that value alone. compareTo,
 * equals and hashCode all work from Float.compare or floatToIntBits.
 */
package genome.valregs;

import java.io.Serializable;

/**
 * A signed score of a region: positive for gains, negative for losses.
 */
public class Score implements Comparable<Score>, Serializable {
	private static final long serialVersionUID = 1L;

	public final float score;

	public Score(float score) {
		this.score = score;
	}

	public float getScore() {
		return score;
	}

	/**
	 * Same as getScore.
	 */
	public float getValue() {
		return score;
	}

	@Override
	public int compareTo(Score other) {
		return Float.compare(score, other.score);
	}

	@Override
	public boolean equals(Object obj) {
		// Float.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches the
		// bit-based hashCode, so equal scores always share a hash.
		return obj instanceof Score && Float.compare(score, ((Score) obj).score) == 0;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(score);
	}

	@Override
	public String toString() {
		return Float.toString(score);
	}
}
