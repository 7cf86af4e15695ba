/*
 * Immutable record of one candidate split: its index, the gain it scores, and the means on either
 * side.
 */
package app.super_.segment.core;

public class Candidate {
	public final double gain;
	public final double leftMean;
	public final double rightMean;
	public final int index;

	public Candidate(double gain, double leftMean, double rightMean, int index) {
		this.gain = gain;
		this.leftMean = leftMean;
		this.rightMean = rightMean;
		this.index = index;
	}
}
