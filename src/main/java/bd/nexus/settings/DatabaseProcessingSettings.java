/*
 * Defines a settings type with no steps; createProcess always returns a new DbViewProcess and
 * ignores the build source.
 */
package bd.nexus.settings;

import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import app.nexus.process.AnalysisProcess;
import app.nexus.process.DbViewProcess;

public class DatabaseProcessingSettings extends ImportSettingsBase {
    public static final String PROCESSING_TYPE_NAME = "Database Processing Type";

    public DatabaseProcessingSettings() {
        super(PROCESSING_TYPE_NAME, new SettingsStep[0]);
    }

    @Override
    public AnalysisProcess createProcess(BuildSource buildParams) {
        return new DbViewProcess();
    }
}
