/*
 * Single-channel settings that register the same signal and background column keys as the
 * two-channel settings, with the same defaults. createProcess builds a new single-channel process
 * from the inherited operations and the current values of those two parameters. Unlike the two
 * sibling classes, it extends ProcessingSettings and reports one channel.
 */
package bd.norvitia.settings.imagene;

import bd.norvitia.process.ImaGeneSingleProcess;
import bd.norvitia.process.SampleProcessor;
import app.norvitia.settings.ProcessingSettings;

public class ImaGeneSingleChannelSettings extends ProcessingSettings {

	public ImaGeneSingleChannelSettings() {
		super("ImaGene Single Channel", true, "1,2,3");
		setParameter(ImaGeneMultiChannelSettings.SIGNAL_COLUMN, "Signal Mean");
		setParameter(ImaGeneMultiChannelSettings.BACKGROUND_COLUMN,
				"Background Median");
	}

	@Override
	public SampleProcessor createProcess() {
		// Each call builds a new process from the settings as they stand at that moment.
		ImaGeneSingleProcess process = new ImaGeneSingleProcess();
		process
				.setNormalizer(getBackgroundCorrection()
						.createOperation());
		process.setFlaggedSpotFilter(getRemoveFlaggedSpots()
				.createOperation());
		// Both column parameters are read and converted with toString at call time, so they must
		// be non-null.
		process.setSourceFile(getValue(ImaGeneMultiChannelSettings.SIGNAL_COLUMN).toString());
		process.setOutputFile(getValue(ImaGeneMultiChannelSettings.BACKGROUND_COLUMN)
				.toString());
		process.setTransform(getNormalization().createOperation());
		process
				.setFinalTransform(getCombineReplicatesSettings()
						.createOperation());
		return process;
	}

	@Override
	public int getChannelCount() {
		return 1;
	}
	
	@Override
	public String getVendor() {
		return "Exiqon";
	}

}
