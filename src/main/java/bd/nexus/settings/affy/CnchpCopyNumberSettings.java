package bd.nexus.settings.affy;

import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import app.nexus.process.CallsProcessor;
import app.nexus.process.SampleProcessor;
import bd.nexus.settings.ProcessSettings;

/**
 * There are no extra steps. All processing is delegated to a new CallsProcessor, which is created
 * on each call to createProcess.
 */
public class CnchpCopyNumberSettings extends ProcessSettings {

    public static final String CNCHP_NAME = "Affymetrix CNCHP Copy Number";

    public CnchpCopyNumberSettings() {
        super(CNCHP_NAME, new SettingsStep[0]);
    }

    @Override
    public SampleProcessor createProcess(BuildSource source) {
        return new CallsProcessor();
    }
}
