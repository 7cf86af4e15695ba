/*
 * Defines a settings type with no steps that also acts as a ProcessFactory. createProcess and
 * createSegmentProcessor each build a new PennCnvProcessor and ignore the build source.
 */
package bd.nexus.settings;

import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import app.nexus.process.AnalysisProcess;
import app.nexus.process.SegmentProcessor;
import bd.nexus.process.penncnv.PennCnvProcessor;

public class PennCnvIlluminaSettings extends ImportSettingsBase implements ProcessFactory {
    public static final String PENNCNV_NAME = "PennCNV Illumina";

    public PennCnvIlluminaSettings() {
        super(PENNCNV_NAME, new SettingsStep[0]);
    }

    @Override
    public AnalysisProcess createProcess(BuildSource buildParams) {
        return new PennCnvProcessor();
    }

    @Override
    public SegmentProcessor createSegmentProcessor(BuildSource buildSource) {
        return new PennCnvProcessor();
    }
}
