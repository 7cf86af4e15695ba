/*
 * Sets up the "GFF Log Ratio" data type as replicate settings with no settings steps, and loads
 * its probes with a GffProbeLoader configured under the standard file label.
 */
package bd.nexus.settings;

import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import nexus.io.probeloader.GffProbeLoader;
import nexus.io.probeloader.ProbeFileConstants;
import nexus.io.probeloader.ProbeLoader;

public class GffLogRatioSettings extends ReplicateSettings {

	public GffLogRatioSettings() {
		super("GFF Log Ratio", new SettingsStep[]{}, 0.00001);
	}
	
	@Override
	protected ProbeLoader createProbeLoader(BuildSource buildSource) {
		// buildSource is not used; the loader is fixed for this type.
		return configureLoader(new GffProbeLoader(), ProbeFileConstants.FILE_LABEL);
	}
}
