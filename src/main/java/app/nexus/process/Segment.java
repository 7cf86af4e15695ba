/*
 * Segmenter holding a start, end and count; each call builds a new SegmentationTask with the
 * injected SegmentCaller and delegates to it.
 */
package app.nexus.process;

import genome.model.RegionList;
import nexus.data.Sample;
import app.ui.UiException;
import app.ui.InputField;

public class Segment extends AbstractSegmenter implements Segmenter {
	private final double start;
	private final double end;
	private final int count;
	private SegmentCaller segmentCaller;

	public Segment(double start, double end, int count) {
		this.start = start;
		this.end = end;
		this.count = count;
	}

	/**
	 * Equality uses exact double comparison on all three fields.
	 */
	@Override
	public boolean equals(Object o) {
		if ( o instanceof Segment ) {
			Segment other = (Segment) o;
			return start == other.start && end == other.end && count == other.count;
		}
		return false;
	}

	/**
	 * Hashing start alone still agrees with equals, because equal objects share the same start.
	 */
	@Override
	public int hashCode() {
		return new Double( start ).hashCode();
	}

	@Override
	public boolean isInternal() {
		return true;
	}

	@Override
	public void setSegmentCaller(SegmentCaller segmentCaller) {
		this.segmentCaller = segmentCaller;
	}

	/**
	 * setSegmentCaller must be called first, otherwise this throws IllegalStateException.
	 */
	@Override
	public RegionList<Double> segment(
		Sample sample,
		RegionList<Double> values,
		InputField progress) throws UiException {
		if (segmentCaller == null) {
			throw new IllegalStateException("segmentCaller not initialized");
		}
		SegmentationTask task = new SegmentationTask(end, start, count);
		task.setSegmentCaller(segmentCaller);
		return task.segment(sample, values, progress);
	}
}
