/*
 * Configures import of two-channel ImaGene output, where parameters name the signal and background
 * columns to read, defaulting to Signal Mean and Background Median. validate rejects a missing
 * column name by throwing. createProbeLoader passes both names, along with the base class's
 * background, flagged-spot and normalization choices, to a PairedChannelLoader.
 */
package bd.nexus.settings.imagene;

import nexus.data.BuildSource;
import nexus.io.probeloader.PairedChannelLoader;
import nexus.io.probeloader.ProbeFileConstants;
import nexus.io.probeloader.ProbeLoader;
import bd.nexus.settings.NormalizationSettingsBase;
import app.util.AppException;

public class ImaGeneSettings extends NormalizationSettingsBase {

	public static final String SIGNAL_COLUMN_KEY = "Signal Column";
	public static final String BACKGROUND_COLUMN_KEY = "Background Column";
	public static final String IMAGENE_NAME = "ImaGene";

	public ImaGeneSettings() {
		super(IMAGENE_NAME, true, "1,2,3");
		this.setParameter(SIGNAL_COLUMN_KEY, "Signal Mean");
		this.setParameter(BACKGROUND_COLUMN_KEY, "Background Median");
	}

	@Override
	public void validate() {
		// Both column options must be set before the base validate runs. createLoader calls toString
		// on them without checks.
		if (this.getValue(SIGNAL_COLUMN_KEY) == null) {
			throw new AppException("Signal Column is undefined");
		}

		if (this.getValue(BACKGROUND_COLUMN_KEY) == null) {
			throw new AppException("Background Column is undefined");
		}
		// The base validate runs only after both column checks pass.
		super.validate();
	}

	public int getChannelCount() {
		return 2;
	}

	@Override
	protected ProbeLoader createProbeLoader(BuildSource map) {
		// Both values are read through toString, so any non-null value is accepted as a column
		// name.
		String sig = this.getValue(SIGNAL_COLUMN_KEY).toString();
		String bkg = this.getValue(BACKGROUND_COLUMN_KEY).toString();
		PairedChannelLoader lf = new PairedChannelLoader(sig, bkg, getBackgroundCorrection(), getRemoveFlaggedSpots(),
				getConfiguredNormalization());
		// Like the GenePix settings, this finishes the loader under the standard probe-file label.
		return configureLoader(lf, ProbeFileConstants.FILE_LABEL);
	}

}
