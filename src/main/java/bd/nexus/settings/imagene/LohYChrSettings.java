/*
 * Has the same parameters and the same CopyNumberCaller and HomozygousRegion assembly as
 * LohSettings, but wraps the result in a SegmentCaller3 stage instead. The Y-Chr gain value is
 * read into a local first and becomes NaN when absent. Keys such as High Gain are not created here
 * and must exist before createOperation runs.
 */
package bd.nexus.settings.imagene;

import app.nexus.process.CopyNumberCaller;
import app.nexus.process.HomozygousRegion;
import app.nexus.process.SegmentCaller3;
import app.nexus.process.Stage;
import bd.nexus.settings.GainLossThresholds;
import bd.nexus.settings.LohThresholdSettingsBase;

public class LohYChrSettings extends LohThresholdSettingsBase {

	public LohYChrSettings(String name, double defaultSST) {
		super(name);

		this.createParam("Significance Threshold", defaultSST);
		this.createParam("Max Contiguous Probe Spacing (Kbp)", 1000d);
		// This is stored as an int because buildLohProcessor casts the raw value to int.
		this.createParam("Min number of probes per segment", 3);
		GainLossThresholds.applyAlternateThresholds(this);

		this.createParam("Homozygous Frequency Threshold", 0.85);
		this.createParam("Homozygous Value Threshold", 0.8);
		this.createParam("Heterozygous Imbalance Threshold", 0.4);
		// The caller receives this value times 1000, so the default of 500 becomes 500000.0.
		this.createParam("Minimum LOH Length (KB)", 500);
		this.createParam("Minimum SNP Probe Density (Probes/MB)", 0.0);

	}

	@Override
	public Stage createOperation() {
		return new SegmentCaller3(buildLohProcessor());
	}

	private HomozygousRegion buildLohProcessor() {
		double sst = this.getDouble("Significance Threshold");
		double profileInterval = this.getDouble("Max Contiguous Probe Spacing (Kbp)");

		double hmzValue = this.getDouble("Homozygous Value Threshold");
		double hmzFreq = this.getDouble("Homozygous Frequency Threshold");
		int minimumSnpCount = (int) this.getValue("Min number of probes per segment");

		// settings without a Y-Chr gain entry fall back to NaN
		double yChrGain = this.getValue("Y-Chr gain") != null
				? this.getDouble("Y-Chr gain")
				: Double.NaN;
		CopyNumberCaller z = new CopyNumberCaller(this.getDouble("High Gain"),
				this.getDouble(GainLossThresholds.smallGainKey), this.getDouble(GainLossThresholds.smallLossKey),
				this.getDouble("Big Loss"),
				this.getDouble("Male Sex Chromosomes Big Loss"),
				this.getDouble("Heterozygous Imbalance Threshold"), this.getDouble("3:1 Sex chromosome gain"),
				this.getDouble("4:1 Sex chromosome gain"), yChrGain,
				1000.0 * this.getDouble("Minimum LOH Length (KB)"),
				this.getDouble("Minimum SNP Probe Density (Probes/MB)"), policy);
		// Spacing stays in Kbp here, unlike the segmentation settings, which convert it to bp.
		return new HomozygousRegion(profileInterval, minimumSnpCount, sst, z, hmzValue, hmzFreq);
	}

}
