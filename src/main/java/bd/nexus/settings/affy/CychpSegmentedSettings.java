/*
 * Import settings for CYCHP segmented data, with one robust-variance QC step. createProcess builds
 * a CallsZygosityProcess that reads the chosen ratio column, either Log2Ratio or
 * WeightedLog2Ratio, and takes its variance operation from that QC step's option.
 */
package bd.nexus.settings.affy;

import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import bd.nexus.operations.ValueTransform;
import app.nexus.process.CallsZygosityProcess;
import app.nexus.process.AnalysisProcess;
import bd.nexus.settings.AnalysisPipelines;
import bd.nexus.settings.ImportSettingsBase;

public class CychpSegmentedSettings extends ImportSettingsBase {

    public static final String SEGMENTED_NAME = "Affymetrix CYCHP Segmented Data";

    public static final String RATIO_COLUMN = "Ratio Column";
    private static final String LOG2_RATIO = "Log2Ratio";
    private static final String WEIGHTED_LOG2_RATIO = "WeightedLog2Ratio";

    public CychpSegmentedSettings() {
        super(SEGMENTED_NAME, new SettingsStep[] { AnalysisPipelines.robustVarianceQc() });
        properties.addChoiceProperty(RATIO_COLUMN, new String[] { LOG2_RATIO, WEIGHTED_LOG2_RATIO }, LOG2_RATIO);
    }

    @Override
    public AnalysisProcess createProcess(BuildSource source) {
        CallsZygosityProcess process = new CallsZygosityProcess();
        process.setColumnName(getValue(RATIO_COLUMN).toString());
        // The option is looked up by its display name, and the operation it creates must be a
        // ValueTransform, or the cast throws ClassCastException.
        process.setOperation((ValueTransform) getOption("Robust Variance Sample QC Calculation").createOperation());
        return process;
    }

}
