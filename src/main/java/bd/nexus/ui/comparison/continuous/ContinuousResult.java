/*
 * Segment statistics, all read-only except the q-value, which is set from outside; ContinuousTrack
 * uses min and max for bar extent and the two means for hover text.
 */
package bd.nexus.ui.comparison.continuous;

/**
 * The statistics of one segment of a continuous comparison: the samples carrying the segment
 * (in) against the others (out).
 */
public interface ContinuousResult {
	double min();

	double max();

	double pValue();

	void setQValue(double qValue);

	double qValue();

	double meanIn();

	double meanOut();

	int inCount();

	int outCount();

	double stdDev();
}
