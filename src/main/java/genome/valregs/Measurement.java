/*
 * Implemented by RatioValue and ExpressionValue, both of which return their p-value as the
 * magnitude.
 */
package genome.valregs;

/**
 * A measured value with a magnitude in [0, 1] saying how weak it is: colour scales shade a value
 * darker the smaller its magnitude (for a value with a p-value, the p-value).
 */
public interface Measurement {

	float getValue();

	float getMagnitude();
}
