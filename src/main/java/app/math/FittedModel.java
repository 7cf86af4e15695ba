/*
 * Wraps TwoStateForward so that apply runs forwardProbabilities on the given positions. The result
 * holds n + 1 entries for n positions.
 */
package app.math;

/**
 * A fitted TwoRateModel applied to event positions: apply gives, for k = 0 .. n, the
 * probability of k of the n positions falling in the second state.
 */
public class FittedModel extends TwoStateForward {

	public FittedModel(TwoRateModel model) {
		super(model);
	}

	/**
	 * The positions must be in ascending order.
	 */
	public double[] apply(double[] positions) {
		return forwardProbabilities(positions);
	}
}
