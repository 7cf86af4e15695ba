/*
 * Collects the segmentation, copy-number and LOH thresholds and turns them into a SegmentCaller2
 * stage. buildLohProcessor reads each value once and builds a CopyNumberCaller from the gain,
 * loss, imbalance, length and density thresholds plus the inherited policy. It then wraps that
 * caller in a HomozygousRegion with the spacing, probe-count, significance and homozygosity
 * limits. High Gain, Big Loss and the sex-chromosome keys it reads are not created in this
 * constructor, so they must exist by the time createOperation runs.
 */
package bd.nexus.settings.imagene;

import app.nexus.process.CopyNumberCaller;
import app.nexus.process.HomozygousRegion;
import app.nexus.process.SegmentCaller2;
import app.nexus.process.Stage;
import bd.nexus.settings.GainLossThresholds;
import bd.nexus.settings.LohThresholdSettingsBase;

public class LohSettings extends LohThresholdSettingsBase {

	private static final String MIN_PROBES_KEY = "Min number of probes per segment";

	public LohSettings(String name, double defaultSST) {
		super(name);

		this.createParam("Significance Threshold", defaultSST);
		this.createParam("Max Contiguous Probe Spacing (Kbp)", 1000d);
		// This is stored as an int, and buildLohProcessor relies on that when it casts the raw
		// value to int.
		this.createParam(MIN_PROBES_KEY, 3);
		GainLossThresholds.applyAlternateThresholds(this);

		this.createParam("Homozygous Frequency Threshold", 0.85);
		this.createParam("Homozygous Value Threshold", 0.8);
		this.createParam("Heterozygous Imbalance Threshold", 0.4);
		// With the default of 500 KB, the CopyNumberCaller receives 500000.0.
		this.createParam("Minimum LOH Length (KB)", 500);
		this.createParam("Minimum SNP Probe Density (Probes/MB)", 0.0);

	}

	@Override
	public Stage createOperation() {
		return new SegmentCaller2(buildLohProcessor());
	}

	private HomozygousRegion buildLohProcessor() {
		double sst = this.getDouble("Significance Threshold");
		double profileInterval = this.getDouble("Max Contiguous Probe Spacing (Kbp)");

		double hmzValue = this.getDouble("Homozygous Value Threshold");
		double hmzFreq = this.getDouble("Homozygous Frequency Threshold");
		int minimumSnpCount = (int) this.getValue(MIN_PROBES_KEY);

		// minimum LOH length is configured in KB, converted to bases here
		CopyNumberCaller z = new CopyNumberCaller(this.getDouble("High Gain"),
				this.getDouble(GainLossThresholds.smallGainKey), this.getDouble(GainLossThresholds.smallLossKey),
				this.getDouble("Big Loss"),
				this.getDouble("Male Sex Chromosomes Big Loss"),
				this.getDouble("Heterozygous Imbalance Threshold"), this.getDouble("3:1 Sex chromosome gain"),
				this.getDouble("4:1 Sex chromosome gain"),
				// settings without a Y-Chr gain entry (only some types add one) fall back to NaN
				this.getValue("Y-Chr gain") != null ? this.getDouble("Y-Chr gain") : Double.NaN,
				1000.0 * this.getDouble("Minimum LOH Length (KB)"),
				this.getDouble("Minimum SNP Probe Density (Probes/MB)"), policy);
		// Spacing is passed in Kbp exactly as configured, whereas the segmentation settings
		// multiply it by 1000 first.
		return new HomozygousRegion(profileInterval, minimumSnpCount, sst, z, hmzValue, hmzFreq);
	}

}
