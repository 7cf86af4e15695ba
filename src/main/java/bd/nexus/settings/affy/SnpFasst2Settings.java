/*
 * Configures import of OSCHP SNP-FASST2 files. A single preprocessing step, probe recentering, is
 * renamed "None" under product code NA. The base constructor receives threshold 1 and false, then
 * step 1 is replaced. A "Ratio Column" choice property, Log2Ratio or WeightedLog2Ratio, names the
 * column the SnpSegmentLoader reads. analysisTask applies the sexMaxRule calling policy.
 */
package bd.nexus.settings.affy;

import app.framework.ProductInfo;
import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import nexus.io.probeloader.ProbeLoader;
import nexus.io.probeloader.SnpSegmentLoader;
import app.nexus.process.LogRatioCaller;
import app.nexus.process.Stage;
import bd.nexus.settings.AnalysisPipelines;
import bd.nexus.settings.BaseAnalysisSettings;
import bd.nexus.settings.CopyNumberSettingsBase;

public class SnpFasst2Settings extends BaseAnalysisSettings {

	public static final String NAME = "Affymetrix OSCHP-SNP-FASST2";
	
	public SnpFasst2Settings() {
		super(NAME, new SettingsStep[] { buildSettings() } , 1d, false);
		// Replaces step 1 (Analysis), set by the super constructor, with the SNP-FASST2 analysis
		// step at a 1e-8 threshold.
		super.setStep(1, AnalysisPipelines.snpAnalysisSteps(1e-8, true));
		
		properties.addChoiceProperty("Ratio Column", new String[] { "Log2Ratio", "WeightedLog2Ratio" }, "Log2Ratio");
		
		applyGainLossThresholds(.7d, .1d, -.15d, -1.1d);
	}
	
	private static SettingsStep buildSettings() {
		SettingsStep ret = AnalysisPipelines.recenterProbes();
		// Only the step's name is changed; the step from recenterProbes is still returned.
		if (ProductInfo.getProductCodeStatic().equals("NA")) {
			
			ret.setName("None");
		}
		return ret;
	}

	@Override
	protected ProbeLoader createProbeLoader(BuildSource buildSource) {
		// The string passed must be one of the two choices added in the constructor.
		return new SnpSegmentLoader(getValue("Ratio Column").toString());
	}

	@Override
	protected SettingsStep<Stage> analysisTask() {
		SettingsStep<Stage> ret = super.analysisTask();
		((CopyNumberSettingsBase)ret.getSettings()).setPolicy(LogRatioCaller.sexMaxRule);
		return ret;
	}
}
