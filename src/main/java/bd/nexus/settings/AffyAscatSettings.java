/*
 * Configures the Affymetrix CEL ASCAT analysis. The constructor builds the pipeline with
 * breakpoint threshold 1E-5 and gamma 0.55, then adjusts the Analysis step. createProcess combines
 * the selected analyzer, correction and robust variance QC into one process.
 */
package bd.nexus.settings;

import bratetix.settings.SettingsStep;
import nexus.ascat.AffyAscatAnalysis;
import nexus.ascat.AscatAnalyzer;
import nexus.data.BuildSource;
import app.nexus.process.AnalysisProcess;
import bd.nexus.settings.affy.HomozygousFrequencyDefaults;

public class AffyAscatSettings extends AnalysisSettingsBase {
	public static final String NAME = "Affymetrix CEL ASCAT";

	public AffyAscatSettings() {
		super(NAME, AnalysisSettingsBase.buildAnalyses(NAME, 1E-5, 0.55));
		final SettingsStep<AscatAnalyzer> analysisSettings = getAnalysisSettings();
		// This runs after super, because the Analysis step only exists once the parent has stored
		// the built steps.
		HomozygousFrequencyDefaults.applyHomozygousThreshold(analysisSettings);
	}

	@Override
	public AnalysisProcess createProcess(BuildSource source) {
		return new AffyAscatAnalysis(getAnalysisSettings().createOperation(), getCorrectionSettingsOption(),
				getRobustVarianceQcSettings());
	}
}
