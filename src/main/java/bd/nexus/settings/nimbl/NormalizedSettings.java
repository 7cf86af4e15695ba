/*
 * Configures import of NimbleGen normalized data with the same threshold and gain/loss values as
 * the SNP normalized settings. Probes are read through a NimbleGenProbeLoader configured under the
 * default name, and there is no experiment-design choice.
 */
package bd.nexus.settings.nimbl;

import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import nexus.io.probeloader.NimbleGenProbeLoader;
import nexus.io.probeloader.ProbeLoader;
import bd.nexus.settings.ReplicateSettings;

public class NormalizedSettings extends ReplicateSettings {

  public static final String NORMALIZED_NAME = "Nimblegen Normalized";
  public static final double DEFAULT_THRESHOLD = 1e-06;

  public NormalizedSettings() {
    super(NORMALIZED_NAME, new SettingsStep[0], DEFAULT_THRESHOLD);
    applyGainLossThresholds(1, 0.17, -0.2,-1.1);
  }

  @Override
  protected ProbeLoader createProbeLoader(BuildSource buildSource) {
    return configureLoader(new NimbleGenProbeLoader(), defaultName);
  }

}
