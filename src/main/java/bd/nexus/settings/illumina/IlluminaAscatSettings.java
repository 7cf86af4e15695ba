package bd.nexus.settings.illumina;

import nexus.ascat.AscatAnalyzer;
import nexus.ascat.AscatProbeAnalysis;
import nexus.data.BuildSource;
import app.nexus.process.AnalysisProcess;
import bd.nexus.settings.AnalysisSettingsBase;

public class IlluminaAscatSettings extends AnalysisSettingsBase {
    public static final String ILLUMINA_ASCAT_NAME= "Illumina ASCAT";

    public IlluminaAscatSettings() {
        super(ILLUMINA_ASCAT_NAME, buildAnalyses(ILLUMINA_ASCAT_NAME, 1E-5, .55));
    }

    @Override
    public AnalysisProcess createProcess(BuildSource source) {
        // The built analyzer is cast to AscatAnalyzer, so the analyses built in the
        // constructor must yield one, or the cast throws.
        return new AscatProbeAnalysis((AscatAnalyzer) getAnalysisSettings().createOperation(),
                getCorrectionSettingsOption(), getRobustVarianceQcSettings());
    }
}
