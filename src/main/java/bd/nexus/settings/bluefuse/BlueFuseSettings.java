/*
 * Builds normalization settings for BlueFuse data and adds a probe ID column choice of "ID" or
 * "NAME". createProbeLoader passes that choice, with the inherited background correction,
 * flagged-spot removal and normalization options, into a BlueFuseProbeLoader.
 */
package bd.nexus.settings.bluefuse;

import nexus.data.BuildSource;
import nexus.io.probeloader.BlueFuseProbeLoader;
import nexus.io.probeloader.ProbeFileConstants;
import nexus.io.probeloader.ProbeLoader;
import bd.nexus.settings.NormalizationSettingsBase;

public class BlueFuseSettings extends NormalizationSettingsBase {

	public static final String PROBE_ID_COLUMN = "Probe ID";

	public BlueFuseSettings() {
		super("BlueFuse", false, "E");
		properties.addChoiceProperty(PROBE_ID_COLUMN, new String[]{"ID", "NAME"}, "ID");
	}

	@Override
	public int getMode() {
		return 1;
	}

	@Override
	protected ProbeLoader createProbeLoader(BuildSource buildSource) {
		String probeIdColumnName = getValue(PROBE_ID_COLUMN).toString();
		return configureLoader(new BlueFuseProbeLoader(probeIdColumnName, getBackgroundCorrection(), getRemoveFlaggedSpots(), getConfiguredNormalization()), ProbeFileConstants.FILE_LABEL);
	}
}
