/*
 * Configures import of Affymetrix CNCHP log-ratio files as replicate settings, with no
 * preprocessing steps and a 5e-7 p-value threshold. A "Ratio Column" choice property selects
 * Log2Ratio (the default) or HmmMedianLog2Ratio. createProbeLoader reads that choice on each call,
 * so it must be set before loading. analysisTask applies the sexMaxRule calling policy.
 */
package bd.nexus.settings.affy;

import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import nexus.io.probeloader.ProbeLoader;
import nexus.io.probeloader.SnpColumnLoader;
import app.nexus.process.LogRatioCaller;
import app.nexus.process.Stage;
import bd.nexus.settings.CopyNumberSettingsBase;
import bd.nexus.settings.ReplicateSettings;

public class CnchpLogRatioSettings extends ReplicateSettings {

	public final static String LABEL = "Affymetrix CNCHP Log Ratio";
	
	public static final String ratioColumnName = "Ratio Column";
	private static final String log2RatioColumn = "Log2Ratio";
	private static final String hmmMedianColumn = "HmmMedianLog2Ratio";
	
	public static final double pValueThreshold = 5e-7;

	public CnchpLogRatioSettings() {
		super(LABEL, new SettingsStep[0], pValueThreshold, true);
		properties.addChoiceProperty(ratioColumnName, new String[] { log2RatioColumn, hmmMedianColumn }, log2RatioColumn);
		
		applyGainLossThresholds(.7d, .1d, -.15d, -1.1d);
		HomozygousFrequencyDefaults.applyHomozygousThreshold(getOption("Analysis"));
	}
	
	/**
	 * No named options are exposed. findClass and putProperty match this by throwing
	 * IllegalArgumentException for every name.
	 */
	public String[] getOptions() {
		return new String[0];
	}
	
	public Class findClass(String optionName) {
		throw new IllegalArgumentException();
	}
	
	public void putProperty(String optionName, Object data) {
		throw new IllegalArgumentException();
	}

	@Override
	protected SettingsStep<Stage> analysisTask() {
		SettingsStep<Stage> ret = super.analysisTask();
		((CopyNumberSettingsBase)ret.getSettings()).setPolicy(LogRatioCaller.sexMaxRule);
		return ret;
	}
	
	@Override
	protected ProbeLoader createProbeLoader(BuildSource buildSource) {
		// toString turns the selected choice into the exact column name that SnpColumnLoader will
		// read, for example "Log2Ratio".
		String columnName = getValue(ratioColumnName).toString();
		return configureLoader(new SnpColumnLoader(columnName), defaultName);
	}
	
}
