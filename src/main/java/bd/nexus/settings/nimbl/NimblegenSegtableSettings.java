package bd.nexus.settings.nimbl;

import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import app.nexus.process.AnalysisProcess;
import app.nexus.process.LogRatioCaller;
import app.nexus.process.ValueProcess;
import bd.nexus.settings.AnalysisPipelines;
import bd.nexus.settings.ImportSettingsBase;

public class NimblegenSegtableSettings extends ImportSettingsBase {

  public NimblegenSegtableSettings() {
    super("Nimblegen Segtable", new SettingsStep[] {AnalysisPipelines.callSteps()});
  }

  @Override
  public AnalysisProcess createProcess(BuildSource buildSource) {
    // The selected "Calls" value must be a LogRatioCaller. Unlike SnpSegtableSettings, no experiment
    // design is passed on.
    SettingsStep findOperation = getOption("Calls");
    return new ValueProcess(((LogRatioCaller) findOperation.createOperation()));
  }

}
