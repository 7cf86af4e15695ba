/*
 * Base class for copy-number operation settings. It holds the shared parameter key names and a
 * replaceable copy-number rule that starts as LogRatioCaller.defaultRule. Its validate checks the
 * ordering of the gain and loss thresholds before running the parent's checks.
 */
package bd.nexus.settings;

import bratetix.settings.OperationSettingsBase;
import app.nexus.process.LogRatioCaller;
import app.nexus.process.Stage;

public abstract class CopyNumberSettingsBase extends OperationSettingsBase<Stage> {

	public static final String SIGNIFICANCE_THRESHOLD_KEY = "Significance Threshold";
	public static final String MAX_PROBE_SPACING_KEY = "Max Contiguous Probe Spacing (Kbp)";
	public static final String MIN_PROBES_PER_SEGMENT_KEY = "Min number of probes per segment";
	public static final String MIN_SIGNIFICANCE_THRESHOLD_KEY = "Min Significance Threshold";
	public static final String MAX_SIGNIFICANCE_THRESHOLD_KEY = "Max Significance Threshold";

	/**
	 * This is protected so subclasses can read it, and setPolicy replaces it.
	 */
	protected LogRatioCaller.CopyNumberRule policy = LogRatioCaller.defaultRule;
	
	public void setPolicy(LogRatioCaller.CopyNumberRule policy) {
		this.policy = policy;
	}

	public CopyNumberSettingsBase(String name) {
		super(name);
	}
	
	/**
	 * Each check runs only when both values of its pair are set. The first failing check returns
	 * its message and skips the rest. Example: Big Loss -0.2 against a small loss of -0.5 fails,
	 * because -0.2 > -0.5, while -1.0 passes.
	 */
	@Override
	public String validate() {
		if (this.getValue("Big Loss") != null && 
			this.getValue(GainLossThresholds.smallLossKey) != null) {
			if (this.getDouble("Big Loss") > this
				.getDouble(GainLossThresholds.smallLossKey)) {
				return "Value of Big Loss is greater than " + GainLossThresholds.smallLossKey;
			}
		}
		if (this.getValue("High Gain") != null &&
			this.getValue(GainLossThresholds.smallGainKey) != null) {
			if (this.getDouble("High Gain") < this
				.getDouble(GainLossThresholds.smallGainKey)) {
				return "Value of High Gain is less than " + GainLossThresholds.smallGainKey;
			}
		}
		return super.validate();
	}
}
