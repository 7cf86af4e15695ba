/*
 * Configures import of NimbleGen SNP normalized data with a choice of experiment design. The
 * design is picked through the Experiment Design choice property, which is Paired by default or
 * Pooled Reference. The design is read only when createProbeLoader builds a PairedProbeLoader, so
 * a change made with setExperimentDesign before then takes effect. SnpSegtableSettings reuses
 * these design constants.
 */
package bd.nexus.settings.nimbl;

import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import nexus.io.probeloader.PairedProbeLoader;
import nexus.io.probeloader.ProbeLoader;
import bd.nexus.settings.ReplicateSettings;

public class NimblegenSnpNormalizedSettings extends ReplicateSettings {

  public static final String SNP_NORMALIZED_NAME = "Nimblegen SNP Normalized";
  public static final double THRESHOLD = 1e-06;
  public static final String EXPERIMENT_DESIGN = "Experiment Design";
  public static final String PAIRED = "Paired";
  public static final String POOLED_REFERENCE = "Pooled Reference";

  public NimblegenSnpNormalizedSettings() {
    super(SNP_NORMALIZED_NAME, new SettingsStep[0], THRESHOLD, true);
    // Registering the choice here means getValue in createProbeLoader always finds a value to call
    // toString on.
    properties.addChoiceProperty(EXPERIMENT_DESIGN, new String[] {PAIRED, POOLED_REFERENCE}, PAIRED);
    applyGainLossThresholds(1, 0.17, -0.2,-1.1);
  }

  @Override
  protected ProbeLoader createProbeLoader(BuildSource buildSource) {
    String experiment = getValue(EXPERIMENT_DESIGN).toString();
    return configureLoader(new PairedProbeLoader(experiment), defaultName);
  }
  
  /** Accepts only one of the supported experiment designs; other values are ignored. */
  public void setExperimentDesign(String experimentDesign) {
    // Comparing from the constants means a null argument is simply ignored rather than throwing.
    if (PAIRED.equals(experimentDesign) || POOLED_REFERENCE.equals(experimentDesign)) {
      properties.setValue(EXPERIMENT_DESIGN, experimentDesign);
    }
  }

}
