/*
 * Configures import of Affymetrix CEL files. Three preprocessing steps run before analysis:
 * systematic correction, probe recentering, then combining replicates between arrays; 5e-7 goes to
 * the base constructor as the threshold. The constructor then sets gain/loss thresholds, adds a
 * Y-Chr gain property to the SNP-FASST2 Segmentation operation, and applies homozygous defaults.
 * analysisTask switches the calling policy to sexMaxRule, and probes load through an
 * AffyProbeLoader.
 */
package bd.nexus.settings.affy;

import bratetix.settings.OperationSettings;
import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import nexus.io.probeloader.AffyProbeLoader;
import nexus.io.probeloader.ProbeFileConstants;
import nexus.io.probeloader.ProbeLoader;
import app.nexus.process.LogRatioCaller;
import app.nexus.process.Stage;
import bd.nexus.settings.AnalysisPipelines;
import bd.nexus.settings.BaseAnalysisSettings;
import bd.nexus.settings.CopyNumberSettingsBase;

public class CelSettings extends BaseAnalysisSettings {
	
	public static String recenterLabel = "Recenter Probes";
	public static String celLabel = "Affymetrix CEL";

	public static final double THRESHOLD = 5e-7;

	public CelSettings() {
		super(celLabel,  new SettingsStep[] { 
				AnalysisPipelines.systematicCorrection(celLabel), 
				AnalysisPipelines.recenterProbes(),
				AnalysisPipelines.combineReplicates("Combine Replicates Between Arrays")}, THRESHOLD, true);
		applyGainLossThresholds(.7d, .1d, -.15d, -1.1d);
		// Only operations named exactly "SNP-FASST2 Segmentation" are changed; if none exists, the
		// loop does nothing.
		for (OperationSettings settings : getOption("Analysis").getOperations()) {
			if (settings.getName().equals("SNP-FASST2 Segmentation")) {
				
				// Inserting at saved + 1 places "Y-Chr gain" right after the 4:1 sex chromosome
				// gain property, with a default of 0.15.
				int saved = settings.indexOf("4:1 Sex chromosome gain");
				settings.insertTypedProperty("Y-Chr gain", Double.class, saved + 1);
				settings.setValue("Y-Chr gain", .15d);
			}
		}
		HomozygousFrequencyDefaults.applyHomozygousThreshold(getOption("Analysis"));
	}

	@Override
	protected SettingsStep<Stage> analysisTask() {
		// The inherited analysis step is kept and only its policy changes; the cast throws
		// ClassCastException if its settings are not CopyNumberSettingsBase.
		SettingsStep<Stage> ret = super.analysisTask();
		((CopyNumberSettingsBase)ret.getSettings()).setPolicy(LogRatioCaller.sexMaxRule);
		return ret;
	}
	
	@Override
	protected ProbeLoader createProbeLoader(BuildSource buildSource) {
		return configureLoader(new AffyProbeLoader(), ProbeFileConstants.FILE_LABEL);
	}
}
