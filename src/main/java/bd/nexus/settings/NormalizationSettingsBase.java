package bd.nexus.settings;

import bd.bratetix.operations.Corrector;
import bd.bratetix.operations.SpotFilter;
import bd.bratetix.process.CopyOperation;
import bratetix.settings.SettingsStep;
import bd.nexus.operations.ValueProcessor;
import app.nexus.process.Stage;

import java.util.ArrayList;
import java.util.List;

public abstract class NormalizationSettingsBase extends ReplicateSettings {

	private static final String EXCLUDE_SEX_CHROMOSOMES_KEY = "Exclude sex chromosomes";
	
	public NormalizationSettingsBase(String platformName, boolean excludeSexChromosomes, String segmentation) {
		// The default significance is 1E-5.
		this(platformName, excludeSexChromosomes, segmentation, 1E-5);
	}

	public NormalizationSettingsBase(String platformName, boolean excludeSexChromosomes, String segmentation, double significance) {
		super(platformName, buildArrayOfAnalyses(platformName, excludeSexChromosomes, segmentation), significance);
		// The literal equals EXCLUDE_SEX_CHROMOSOMES_KEY. It defaults to false.
		this.getNormalization().getPropertyModel().addProperty("Exclude sex chromosomes", false);
	}

	
	// The flag argument adds the Background Correction step; the string is the default flag list of
	// the Remove Flagged Spots step.
	private static SettingsStep[] buildArrayOfAnalyses(String platformName, boolean excludeSexChromosomes, String customSegmentationName) {
		// The order is background correction, then flag removal, then normalization.
		// Normalization is always present, so the constructor's getNormalization lookup can rely
		// on it.
		final List<SettingsStep> list = new ArrayList<>();

		if (excludeSexChromosomes)
			list.add(AnalysisPipelines.backgroundCorrectionOptions());
		
		// ImaGene gets a flag removal step even when the flag list is null. Other platforms get one
		// only when a name is given.
		if ("ImaGene".equals(platformName))
			list.add(AnalysisPipelines.removeFlaggedSpotsSetting(customSegmentationName));
		else if (customSegmentationName != null) {
			list.add(AnalysisPipelines.removeFlaggedSpotsSetting(customSegmentationName));
		}
		list.add(AnalysisPipelines.normalization());
		
		return list.toArray(new SettingsStep[0]);
	}
	
	private SettingsStep<Corrector> getBackgroundCorrectionOption() {
		return getOption("Background Correction");
	}
	
	private SettingsStep<ValueProcessor> getNormalization() {
		return getOption("Normalization");
	}
	
	private SettingsStep<SpotFilter> getRemoveFlaggedSpotsOption() {
		return getOption("Remove Flagged Spots");
	}

	/**
	 * When no background correction step is present, a CopyOperation is used instead.
	 */
	protected Corrector getBackgroundCorrection() {
		if (this.hasOption("Background Correction"))
			return getBackgroundCorrectionOption().createOperation();
		else
			return new CopyOperation();
	}
	
	protected SpotFilter getRemoveFlaggedSpots() {
		return getRemoveFlaggedSpotsOption().createOperation();
	}

	protected ValueProcessor getConfiguredNormalization() {
		final ValueProcessor abtNrm = getNormalization().createOperation();
		// On every call, the enabled state is set from the exclude-sex-chromosomes parameter.
		abtNrm.setEnabled(getNormalization().getPropertyModel().getBoolean(EXCLUDE_SEX_CHROMOSOMES_KEY));
		return abtNrm;
	}
	
	protected Stage getSegmentation() {
		return analysisTask().createOperation();
	}

	@Override
	public String[] supportedInputs() {
		return new String[] { "Cnt Channel", "File" };
	}

}
