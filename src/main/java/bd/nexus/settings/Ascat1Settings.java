/*
 * Creates an ASCAT 1.0 segmentation processor from the current parameter values. Each
 * createOperation call reads the settings again, so edits made after construction apply to later
 * operations.
 */
package bd.nexus.settings;

import nexus.ascat.AscatAnalyzer;
import nexus.ascat.AscatParameters;
import nexus.ascat.AscatSegmentationProcessor;

public class Ascat1Settings extends SegmentationSettingsBase<AscatAnalyzer> {

	public Ascat1Settings(double breakpointThreshold, double gamma) {
		super("ASCAT 1.0", breakpointThreshold, gamma);
	}

	@Override
	public AscatAnalyzer createOperation() {
		// The final 0.5 is a fixed argument and is not exposed as a setting.
		return new AscatSegmentationProcessor(
				new AscatParameters(getHomozygousValueThreshold(), 
						getBreakpointSignificanceThreshold(), 
						getMaxProbeSpacing(),
						getMinProbesPerSegment(), 
						getHighCopyGainThreshold(), 
						getGamma()),
				0.5
		);
	}
	
}
