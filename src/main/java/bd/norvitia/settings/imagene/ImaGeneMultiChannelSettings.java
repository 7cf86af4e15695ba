/*
 * Two-channel array settings that seed default signal and background column parameters and build a
 * sample processor from them. Each createProcess call creates a new processor. It wires the
 * inherited background correction, flagged-spot removal, normalization and replicate-combining
 * operations into that processor, together with the two column values read at that moment. The two
 * key constants are shared with the single-channel and single-file settings.
 */
package bd.norvitia.settings.imagene;

import app.bratetix.FileSpec;
import bd.norvitia.process.ImaGeneProcessor;
import bd.norvitia.process.SampleProcessor;
import app.norvitia.settings.BaseArraySettings;

public class ImaGeneMultiChannelSettings extends BaseArraySettings {

	/**
	 * These keys are also used by ImaGeneSingleChannelSettings and ImaGeneSingleFileSettings to
	 * register their own defaults.
	 */
	public static final String BACKGROUND_COLUMN = "Background Column";
	public static final String SIGNAL_COLUMN = "Signal Column";

	public ImaGeneMultiChannelSettings() {
		super("ImaGene", true, "1,2,3");

		// These are only defaults: createProcess reads the current values, so a later change takes
		// effect at the next call.
		setParameter(SIGNAL_COLUMN, "Signal Mean");
		setParameter(BACKGROUND_COLUMN, "Background Median");

	}

	@Override
	public SampleProcessor createProcess() {
		// A new processor per call means later settings changes do not alter processors already
		// created.
		ImaGeneProcessor rawProcessor = new ImaGeneProcessor();
		rawProcessor
				.setBackgroundCorrector(getBackgroundCorrection()
						.createOperation());
		rawProcessor.setIntensityNormalizer(getRemoveFlaggedSpots()
				.createOperation());
		rawProcessor.setNormalizer(getNormalization()
				.createOperation());

		// getValue results are converted with toString, so each column parameter must hold a
		// non-null value when a process is created.
		rawProcessor.setIdColumn(getValue(SIGNAL_COLUMN).toString());
		rawProcessor.setValueColumn(getValue(BACKGROUND_COLUMN).toString());

		rawProcessor.setScaler(getCombineReplicatesSettings()
				.createOperation());
		return rawProcessor;
	}

	@Override
	public int getChannelCount() {
		// Always two channels, matching the four channel entries that validateSpec requires.
		return 2;
	}

	@Override
	public String getVendor() {
		return "Exiqon";
	}

	/**
	 * Validating only checks that both channels and both channel samples are present in the spec.
	 * It changes no setting.
	 */
	@Override
	public void validateSpec(FileSpec restoredSpec) {
		// Checks run in order: both channel entries first, then both channel sample entries.
		requireSpecified("Channel 1", restoredSpec);
		requireSpecified("Channel 2", restoredSpec);
		requireSpecified("Channel 1 Sample", restoredSpec);
		requireSpecified("Channel 2 Sample", restoredSpec);
	}

}
