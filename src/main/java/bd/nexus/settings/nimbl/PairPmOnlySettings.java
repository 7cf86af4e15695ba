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
    // The loader reads the column named by PAIR_PM_COLUMN, not defaultName as the other normalized
    // settings in this package do.
    return configureLoader(new ProbePairLoader(thisObject()), ProbeFileConstants.PAIR_PM_COLUMN);
  }

  @Override public int getProbeType() {
    return 2;
  }

}
