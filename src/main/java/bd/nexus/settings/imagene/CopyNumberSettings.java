/*
 * Holds the seven log-ratio thresholds used to call gains and losses, each with a default, and
 * turns them into a LogRatioCaller.
 */
package bd.nexus.settings.imagene;

import bratetix.settings.OperationSettingsBase;
import app.nexus.process.LogRatioCaller;
import bd.nexus.settings.GainLossThresholds;

public class CopyNumberSettings extends OperationSettingsBase<LogRatioCaller> {

	public CopyNumberSettings(String name) {
		super(name);
		// The defaults rise from Big Loss at -1.0 through small loss -0.3 and small gain 0.2 to
		// High Gain 0.6, and the sex-chromosome entries have their own values.
		this.createParam("High Gain", 0.6);
		this.createParam(GainLossThresholds.smallGainKey, 0.2);
		this.createParam(GainLossThresholds.smallLossKey, -0.3);
		this.createParam("Big Loss", -1.0);
		this.createParam("Male Sex Chromosomes Big Loss", -1.0);
		this.createParam("3:1 Sex chromosome gain", 1.0);
		this.createParam("4:1 Sex chromosome gain", 1.5);
	}

	@Override
	public LogRatioCaller createOperation() {
		// The thresholds are passed in the same order in which the constructor creates them.
		return new LogRatioCaller(this.getDouble("High Gain"),
				this.getDouble(GainLossThresholds.smallGainKey), this.getDouble(GainLossThresholds.smallLossKey),
				this.getDouble("Big Loss"), this.getDouble("Male Sex Chromosomes Big Loss"),
				this.getDouble("3:1 Sex chromosome gain"),
				this.getDouble("4:1 Sex chromosome gain"));
	}

}
