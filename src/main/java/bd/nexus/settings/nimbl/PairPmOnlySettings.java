/*
 * Configures NimbleGen PAIR import that uses only the PM probe file. createProbeLoader builds a
 * ProbePairLoader from the normalization configured in the base class and keys it to the standard
 * File column label.
 */
package bd.nexus.settings.nimbl;

import nexus.data.BuildSource;
import nexus.io.probeloader.ProbeFileConstants;
import nexus.io.probeloader.ProbeLoader;
import nexus.io.probeloader.ProbePairLoader;
import bd.nexus.settings.NormalizationSettingsBase;

public class PairPmOnlySettings extends NormalizationSettingsBase {

  public static final String PM_TYPE = "PM";
  public static final String PM_ONLY_NAME = "NimbleGen PAIR PM Only";
  
  public PairPmOnlySettings() {
    super(PM_ONLY_NAME, false, null, 1E-6);
    applyGainLossThresholds(1, 0.17, -0.2,-1.1);
  }
  
  @Override
  protected ProbeLoader createProbeLoader(BuildSource r) {
    // The PM file is the File column; the loader pairs it with the Cnt Channel file.
    return configureLoader(new ProbePairLoader(getConfiguredNormalization()), ProbeFileConstants.FILE_LABEL);
  }

  /**
   * Fixed value, independent of any setting.
   */
  @Override public int getMode() {
    return 2;
  }

}
