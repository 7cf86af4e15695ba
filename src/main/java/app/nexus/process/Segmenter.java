/*
 * Shared contract for internal and external segmenters that turn a sample's probe values into
 * segments.
 */
package app.nexus.process;

import genome.model.RegionList;
import nexus.data.Sample;
import app.ui.UiException;
import app.ui.InputField;

public interface Segmenter {
	RegionList<Double> segment(Sample s, RegionList<Double> values, InputField x) throws UiException;

	boolean isInternal();

	void setSegmentCaller(SegmentCaller caller);
}
