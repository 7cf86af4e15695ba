/*
 * Bundles one scored three-segment fit into final fields set once. The two arrays are stored as
 * given, so the holder and the creator share them.
 */
package app.nexus.io.affycel;

/**
 * One three-segment split of sorted values: its log-likelihood (cost), the segment breakpoints
 * start and end, and the level estimate and shrunk variance of each segment.
 */
class FitResult {
	final double cost;
	final int start;
	final int end;
	final double[] estimate;
	final double[] shrink;

	FitResult(double cost, int start, int end, double[] estimate, double[] shrink) {
		this.cost = cost;
		this.start = start;
		this.end = end;
		this.estimate = estimate;
		this.shrink = shrink;
	}
}
