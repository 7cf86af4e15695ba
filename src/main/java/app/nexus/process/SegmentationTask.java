/*
 * Internal segmenter set up with a resolution, a threshold and a minimum probe count.
 * setSegmentCaller must be called before segment. Each segment call builds a DensityStateModel
 * from these settings and the caller, then computes segments against the sample's reference build.
 */
package app.nexus.process;

import genome.model.RegionList;
import nexus.data.BuildSource;
import nexus.data.Sample;
import app.ui.InputField;
import app.ui.UiException;

public class SegmentationTask implements Segmenter {
	private final double resolution;
	private final double threshold;
	private final int minProbes;
	private SegmentCaller segmentCaller;

	public SegmentationTask(double resolution, double d, int minProbes) {
		this.resolution = resolution;
		this.threshold = d;
		this.minProbes = minProbes;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SegmentationTask) {
			SegmentationTask other = (SegmentationTask) o;
			return resolution == other.resolution && threshold == other.threshold &&
					minProbes == other.minProbes;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Only resolution is hashed, which stays consistent with equals because equal tasks share
		// it; tasks differing only in threshold or minProbes share a hash code.
		return new Double(resolution).hashCode();
	}

	@Override
	public boolean isInternal() {
		return true;
	}

	@Override
	public void setSegmentCaller(SegmentCaller o) {
		this.segmentCaller = o;
	}

	@Override
	public RegionList<Double> segment(Sample s, RegionList<Double> values, InputField x) throws UiException {
		BuildSource reference = s.getReference();
		// Enforces the call order: without a prior setSegmentCaller, segmenting fails here.
		if (segmentCaller == null)
			throw new IllegalStateException("segmentCaller not initialized");
		// The resolution (largest probe spacing within a run) is the model's gap, the threshold
		// its transition weight. A new model is built on every call.
		return new DensityStateModel(resolution, threshold, minProbes, segmentCaller).computeSegments(reference, values, x);
	}
}
