/*
 * Immutable pair of floats. As a Measurement it reports the fold change as the value and the
 * p-value as the magnitude.
 */
package genome.valregs;

import java.io.Serializable;

/**
 * The expression change of a gene: its fold change (1 means unchanged) and p-value.
 */
public class ExpressionValue implements Measurement, Serializable {
	private static final long serialVersionUID = 1L;

	public final float foldChange;
	public final float pValue;

	public ExpressionValue(float foldChange, float pValue) {
		this.foldChange = foldChange;
		this.pValue = pValue;
	}

	public float getFoldChange() {
		return foldChange;
	}

	public float getPValue() {
		return pValue;
	}

	/**
	 * The fold change.
	 */
	@Override
	public float getValue() {
		return foldChange;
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
		if (!(obj instanceof ExpressionValue))
			return false;
		ExpressionValue other = (ExpressionValue) obj;
		// Float.compare counts NaN as equal to NaN and 0.0 as different from -0.0, unlike ==. This
		// keeps equals in step with hashCode's floatToIntBits.
		return Float.compare(foldChange, other.foldChange) == 0 && Float.compare(pValue, other.pValue) == 0;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(foldChange) * 31 + Float.floatToIntBits(pValue);
	}

	@Override
	public String toString() {
		// Example: 2.0 and 0.01 give "2.0 (p=0.01)".
		return foldChange + " (p=" + pValue + ")";
	}
}
