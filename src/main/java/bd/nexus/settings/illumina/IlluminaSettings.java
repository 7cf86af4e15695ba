/*
 * Builds the Illumina copy-number pipeline. The constructor passes a systematic-correction step
 * and a probe-recentering step to the base with a 5e-7 default threshold, adds a GC score
 * threshold property and sets the gain/loss thresholds. The GC score threshold is read once per
 * loader: createProbeLoader hands its current value to a RawProbeLoader and resets it to "N/A".
 * analysisTask sets the sexMaxRule calling policy on the analysis step built by the base class.
 */
package bd.nexus.settings.illumina;

import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import nexus.io.probeloader.ProbeLoader;
import nexus.io.probeloader.RawProbeLoader;
import app.nexus.process.LogRatioCaller;
import app.nexus.process.Stage;
import bd.nexus.settings.AnalysisPipelines;
import bd.nexus.settings.BaseAnalysisSettings;
import bd.nexus.settings.CopyNumberSettingsBase;
import app.ui.table.EditableTableModel;

import org.w3c.dom.Element;

public class IlluminaSettings extends BaseAnalysisSettings {
    public static final String ILLUMINA_NAME = "Illumina";
    public static final String GC_SCORE_KEY = "GC Score Threshold";
    public static final double DEFAULT_THRESHOLD = 5e-7;

    public IlluminaSettings() {
        super(ILLUMINA_NAME,
                new SettingsStep[]{AnalysisPipelines.systematicCorrection(ILLUMINA_NAME),
                AnalysisPipelines.recenterProbes()}, DEFAULT_THRESHOLD, true);
        // The GC score threshold starts as N/A, the same value that setReadOnly and createLoader
        // reset it to.
        properties.addProperty(GC_SCORE_KEY, "N/A");
        // Four gain/loss values are passed in the order applyGainLossThresholds expects them.
        applyGainLossThresholds(0.41, .06, -.09, -1.1);
    }

    @Override
    public String readValue(Element element) {
        return super.readValue(element);
    }

    @Override
    public EditableTableModel setReadOnly(boolean setting) {
        // always passed on as read-only; an editable request only resets the GC score threshold
        if (!setting) {
            properties.setValue(GC_SCORE_KEY, "N/A");
        }
        return super.setReadOnly(true);
    }

    @Override
    protected ProbeLoader createProbeLoader(BuildSource source) {
        // The value is read before the reset, so the loader gets the threshold that was set and
        // not "N/A". Any later loader gets "N/A" unless the property is set again.
        Object o = properties.getValue(GC_SCORE_KEY);
        properties.setValue(GC_SCORE_KEY, "N/A");
        return new RawProbeLoader(o);
    }

    @Override
    protected SettingsStep<Stage> analysisTask() {
        SettingsStep<Stage> analysis= super.analysisTask();
        ((CopyNumberSettingsBase)analysis.getSettings()).setPolicy(LogRatioCaller.sexMaxRule);
        return analysis;
    }
}
