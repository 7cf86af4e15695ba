package nexus.settings.bam;

import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import nexus.io.probeloader.ProbeLoader;
import bd.nexus.settings.AnalysisPipelines;
import bd.nexus.settings.BaseAnalysisSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A set of analysis settings starting with conversion steps; these are followed
 * by the common analysis steps
 */
public abstract class ConversionSettings extends BaseAnalysisSettings {
	public static final double DEFAULT_EPSILON = 5e-6;

	public ConversionSettings(String iName, SettingsStep[] iConversion) {
		super(iName, withDefaults(iName, iConversion), DEFAULT_EPSILON, false);
	}
	
	/**
	 * Result order is the given conversion steps, then an analysis step built from the settings
	 * name, then probe recentering.
	 */
	private static SettingsStep[] withDefaults(String iName, SettingsStep[] iConversion) {
		List<SettingsStep> settings = new ArrayList<>();
		settings.addAll(Arrays.asList(iConversion));
		settings.add(AnalysisPipelines.systematicCorrection(iName));
		settings.add(AnalysisPipelines.recenterProbes());
		
		return settings.toArray(new SettingsStep[]{});
	}

	@Override
	protected ProbeLoader createProbeLoader(BuildSource iSource) {
		// Needs a step named "Conversion" whose createOperation() yields an AbstractBamProcessor. Otherwise
		// the cast throws ClassCastException.
		return (AbstractBamProcessor) getOption("Conversion").createOperation();
	}
	
	
}
