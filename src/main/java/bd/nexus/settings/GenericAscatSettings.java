/*
 * Defines a "Generic ASCAT" settings type whose process is an AscatProcess. It is built from the
 * analysis operation, the correction option and the robust variance QC settings; the build source
 * is unused.
 */
package bd.nexus.settings;

import nexus.data.BuildSource;
import nexus.ascat.AscatProcess;
import app.nexus.process.AnalysisProcess;

public class GenericAscatSettings extends AnalysisSettingsBase {
    public static final String GENERIC_NAME = "Generic ASCAT";

    public GenericAscatSettings() {
        super(GENERIC_NAME, buildAnalyses(GENERIC_NAME, 1e-5, 0.55));
    }

    @Override
    public AnalysisProcess createProcess(BuildSource buildParams) {
        return new AscatProcess(getAnalysisSettings().createOperation(), getCorrectionSettingsOption(), getRobustVarianceQcSettings());
    }
}
