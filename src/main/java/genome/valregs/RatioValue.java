/*
 * Immutable pair of floats. As a Measurement it reports the log ratio as the value and the p-value
 * as the magnitude.
 */
package genome.valregs;

import java.io.Serializable;

/**
 * A log ratio with its p-value.
 */
public class RatioValue implements Measurement, Serializable {
	private static final long serialVersionUID = 1L;

	public final float logRatio;
	public final float pValue;

	public RatioValue(float logRatio, float pValue) {
		this.logRatio = logRatio;
		this.pValue = pValue;
	}

	public float getLogRatio() {
		return logRatio;
	}

	public float getPValue() {
		return pValue;
	}

	/**
	 * The log ratio.
	 */
	@Override
	public float getValue() {
		return logRatio;
	}

	/**
	 * The p-value.
	 */
	@Override
	public float getMagnitude() {
		return pValue;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RatioValue))
			return false;
		RatioValue other = (RatioValue) obj;
		// Float.compare counts NaN as equal to NaN and 0.0 as different from -0.0, which matches
		// the floatToIntBits used in hashCode.
		return Float.compare(logRatio, other.logRatio) == 0 && Float.compare(pValue, other.pValue) == 0;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(logRatio) * 31 + Float.floatToIntBits(pValue);
	}

	@Override
	public String toString() {
		// Example: -0.5 and 0.2 give "-0.5 (p=0.2)".
		return logRatio + " (p=" + pValue + ")";
	}
}
