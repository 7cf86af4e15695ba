/*
 * Configures import of two-channel GenePix scans. It adds a choice of probe identifier column, ID
 * or Name with ID as the default, to the shared normalization settings. From that choice and the
 * base class's background-correction, flagged-spot and normalization options it builds an
 * AgilentProbeLoader.
 */
package bd.nexus.settings.genepix;

import nexus.data.BuildSource;
import nexus.io.probeloader.AgilentProbeLoader;
import nexus.io.probeloader.ProbeFileConstants;
import nexus.io.probeloader.ProbeLoader;
import bd.nexus.settings.NormalizationSettingsBase;

public class GenePixSettings extends NormalizationSettingsBase {

	public static final String PROBE_ID_KEY = "Probe ID";

	public GenePixSettings() {
		super("GenePix", true, "-50,-75,-100");
		properties.addChoiceProperty(PROBE_ID_KEY, new String[] { "ID", "Name" }, "ID");
	}

	public int getChannelCount() {
		return 2;
	}

	@Override
	public int getMode() {
		return 1;
	}

	@Override
	protected ProbeLoader createProbeLoader(BuildSource map) {
		String headerRow = this.getValue(PROBE_ID_KEY).toString();
		AgilentProbeLoader agi = new AgilentProbeLoader(headerRow, getBackgroundCorrection(), getRemoveFlaggedSpots(),
				getConfiguredNormalization());

		return configureLoader(agi,
				ProbeFileConstants.FILE_LABEL);
	}

}
