/*
 * Import settings for CNCHP copy-number files: there are no pipeline steps, and every call to
 * createProcess returns a new CallsProcessor, whatever the build source.
 */
package bd.nexus.settings.affy;

import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import app.nexus.process.CallsProcessor;
import app.nexus.process.AnalysisProcess;
import bd.nexus.settings.ImportSettingsBase;

public class CnchpCopyNumberSettings extends ImportSettingsBase {

    public static final String CNCHP_NAME = "Affymetrix CNCHP Copy Number";

    public CnchpCopyNumberSettings() {
        super(CNCHP_NAME, new SettingsStep[0]);
    }

    @Override
    public AnalysisProcess createProcess(BuildSource source) {
        return new CallsProcessor();
    }
}
