/*
 * Registers the segmentation parameters with their defaults in the constructor and provides typed
 * getters that read them back by key. Subclasses such as Ascat1Settings pass these getter results
 * into the operation they build. The min probes and high copy gain values are stored as Integer
 * and read back by cast, while the other values are doubles.
 */
package bd.nexus.settings;

import bratetix.settings.OperationSettingsBase;

public abstract class SegmentationSettingsBase<Op> extends OperationSettingsBase<Op> {
	
	private static final String MAX_PROBE_SPACING_KEY = "Max Contiguous Probe Spacing (Kbp)";
	private static final String MIN_PROBES_PER_SEGMENT_KEY = "Min number of probes per segment";
	private static final String GAMMA_KEY = "Gamma";
	private static final String BREAKPOINT_KEY = "Breakpoint Significance Threshold";
	private static final String HIGH_COPY_GAIN_COPY_KEY = "High copy gain copy threshold";
	private static final String HIGH_COPY_GAIN_KEY = "High copy gain threshold";
	
	/**
	 * The constructor is package-private, so only subclasses in this package can call it.
	 */
	SegmentationSettingsBase(String name, double breakpointThreshold, double gamma) {
		super(name);
		
		this.createParam("Homozygous Value Threshold", 0.3);
		this.createParam(BREAKPOINT_KEY, breakpointThreshold);
		this.createParam(MAX_PROBE_SPACING_KEY, 1000.0);
		// The literals 3 here and 2 below autobox to Integer, which the int getters cast back.
		this.createParam(MIN_PROBES_PER_SEGMENT_KEY, 3);
		this.createParam(GAMMA_KEY, gamma);
		this.createParam(HIGH_COPY_GAIN_KEY, 2);
		this.addRename(HIGH_COPY_GAIN_COPY_KEY, HIGH_COPY_GAIN_KEY);
	}

	protected double getGamma() {
		return getDouble(GAMMA_KEY);
	}
	
	protected double getBreakpointSignificanceThreshold() {
		return getDouble(BREAKPOINT_KEY);
	}
	
	protected double getMaxProbeSpacing() {
		return getDouble(MAX_PROBE_SPACING_KEY);
	}
	
	/**
	 * If a non-Integer value is stored under this key, this cast throws ClassCastException.
	 */
	protected int getMinProbesPerSegment() {
		return ((Integer)getValue(MIN_PROBES_PER_SEGMENT_KEY));
	}
	
	protected double getHomozygousValueThreshold() {
		return getDouble("Homozygous Value Threshold");
	}
	
	/**
	 * This reads the value stored under the current key; the alias added with addRename points to
	 * this same parameter.
	 */
	protected int getHighCopyGainThreshold() {
		return (Integer) getValue(HIGH_COPY_GAIN_KEY);
	}
}
