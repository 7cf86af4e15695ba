/*
 * Looks up the three named steps built by buildAnalyses (systematic correction, analysis and
 * robust variance QC) and turns each step's selected option into an operation. Subclasses pass the
 * array from buildAnalyses to the constructor. The getters then find the steps by name through
 * getOption, so the step names used here must match the names those steps carry.
 */
package bd.nexus.settings;

import bratetix.settings.OperationSettings;
import bratetix.settings.SettingsStep;
import nexus.ascat.AscatAnalyzer;
import bd.nexus.operations.Normalizer;
import bd.nexus.operations.PassThrough;
import bd.nexus.operations.ValueTransform;

import java.io.File;
import java.util.Arrays;

public abstract class AnalysisSettingsBase extends ImportSettingsBase {
	private static final String SYSTEMATIC_CORRECTION_STEP_NAME = "Systematic Correction";
	private static final String ANALYSIS_STEP_NAME = "Analysis";
	static final String ROBUST_VARIANCE_CALCULATION_STEP_NAME = "Robust Variance Sample QC Calculation";
	
	protected AnalysisSettingsBase(String name, SettingsStep[] steps) {
		super(name, steps);
	}
	
	/**
	 * If the Systematic Correction step is absent, a PassThrough is returned instead of null.
	 */
	protected Normalizer getCorrectionSettingsOption() {
		final SettingsStep<Normalizer> correction = getSystematicCorrection();
		if (correction == null)
			return new PassThrough();
		else
			return correction.createOperation();
	}
	
	protected ValueTransform getRobustVarianceQcSettings() {
		return (ValueTransform) getOption(ROBUST_VARIANCE_CALCULATION_STEP_NAME).createOperation();
	}
	
	protected SettingsStep<AscatAnalyzer> getAnalysisSettings() {
		return getOption(ANALYSIS_STEP_NAME);
	}

	protected SettingsStep<Normalizer> getSystematicCorrection() {
		return getOption(SYSTEMATIC_CORRECTION_STEP_NAME);
	}
	
	/**
	 * The Analysis step offers two choices: AscatSettings, built with fixed values 1E-5 and 0.55,
	 * and Ascat1Settings, built with the caller's threshold and gamma.
	 */
	public static SettingsStep[] buildAnalyses(String sourceName, double breakpointThreshold, double gamma) {
		final SettingsStep<AscatAnalyzer> analysis = new SettingsStep<>("Analysis", new OperationSettings[] {
			new AscatSettings(1E-5, 0.55),
			new Ascat1Settings(breakpointThreshold, gamma)
		});
		// This registers extra names under which the Analysis step can be referred to.
		analysis.addAlias("Segmentation and Analysis", "ASCAT 1.0");
		// The array order sets the step order: correction first, then analysis, then QC.
		return new SettingsStep[] {
				AnalysisPipelines.systematicCorrection(sourceName),
				analysis,
				AnalysisPipelines.robustVarianceQc()
		};
	}

	public void setAnalysisName(String name) {
		getAnalysisSettings().setOperation(name);
	}

	/**
	 * The method only acts when option names one of the correction step's operations; any other
	 * name leaves the settings unchanged. A non-null file is then stored as the "File" value of
	 * the newly selected operation.
	 */
	public void setFileOption(String option, File file) {
		final SettingsStep<Normalizer> correction = getSystematicCorrection();
		if (Arrays.asList(correction.getOperationNames()).contains(option)) {
			correction.setOperation(option);
			if (file != null)
				correction.getSettings().setValue("File", file);
		}
	}
}
