/*
 * Configures NimbleGen SNP segment-table import. A Calls step from the shared analysis pipelines
 * picks the log-ratio caller, and an Experiment Design choice borrowed from
 * NimblegenSnpNormalizedSettings picks the design. createProcess combines both into a
 * ZygosityProcessor.
 */
package bd.nexus.settings.nimbl;

import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import app.nexus.process.AnalysisProcess;
import app.nexus.process.LogRatioCaller;
import app.nexus.process.ZygosityProcessor;
import bd.nexus.settings.AnalysisPipelines;
import bd.nexus.settings.ImportSettingsBase;

public class SnpSegtableSettings extends ImportSettingsBase {

  public static final String SEGTABLE_NAME = "Nimblegen SNP Segtable";
  
  public SnpSegtableSettings() {
    super(SEGTABLE_NAME, new SettingsStep[] {AnalysisPipelines.callSteps()});
    // Same choices and Paired default as the normalized SNP settings, so both import types offer
    // the same designs.
    properties.addChoiceProperty(NimblegenSnpNormalizedSettings.EXPERIMENT_DESIGN,
        new String[] {NimblegenSnpNormalizedSettings.PAIRED, NimblegenSnpNormalizedSettings.POOLED_REFERENCE},
        NimblegenSnpNormalizedSettings.PAIRED);
  }
  
  @Override
  public AnalysisProcess createProcess(BuildSource buildSource) {
    // The selected value of the "Calls" step must be a LogRatioCaller, or the cast throws
    // ClassCastException.
    SettingsStep findOperation = getOption("Calls");
    // The property is always registered by the constructor, so this lookup has a value to convert.
    String experimentDesign = getValue(NimblegenSnpNormalizedSettings.EXPERIMENT_DESIGN).toString();
    return new ZygosityProcessor(((LogRatioCaller) findOperation.createOperation()), experimentDesign);
  }

}
