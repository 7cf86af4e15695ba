/*
 * Defines the settings for importing CNAT log-ratio files. It has no extra pipeline steps and
 * offers one choice property that names which of six ratio columns to read. createProbeLoader
 * builds a ProbeSetLoader on the chosen column and configures it with the file label constant.
 */
package bd.nexus.settings.affy;

import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import nexus.io.probeloader.ProbeFileConstants;
import nexus.io.probeloader.ProbeLoader;
import nexus.io.probeloader.ProbeSetLoader;
import bd.nexus.settings.ReplicateSettings;

public class CnatLogRatioSettings extends ReplicateSettings {

    public static final String RATIO_COLUMN = "Ratio Column";
    private static final String LOG2_RATIO = "Log2Ratio";
    private static final String HMM_MEDIAN_LOG2_RATIO = "HmmMedianLog2Ratio";
    private static final String LOG2_RATIO_MIN = "Log2RatioMin";
    private static final String HMM_MEDIAN_LOG2_RATIO_MIN = "HmmMedianLog2RatioMin";
    private static final String LOG2_RATIO_MAX = "Log2RatioMax";
    private static final String HMM_MEDIAN_LOG2_RATIO_MAX = "HmmMedianLog2RatioMax";

    public CnatLogRatioSettings() {
        super("Affymetrix CNAT Log Ratio", new SettingsStep[0], 1.0e-5);
        // The choice is limited to the six column names listed here, and Log2Ratio is the default
        // when the user picks nothing.
        properties.addChoiceProperty(RATIO_COLUMN, new String[] { LOG2_RATIO, HMM_MEDIAN_LOG2_RATIO, LOG2_RATIO_MIN,
                                                                HMM_MEDIAN_LOG2_RATIO_MIN, LOG2_RATIO_MAX,
                                                                HMM_MEDIAN_LOG2_RATIO_MAX }, LOG2_RATIO);
    }

    @Override
    protected ProbeLoader createProbeLoader(BuildSource source) {
        // The choice value is converted to a string column name, which is passed straight to
        // ProbeSetLoader.
        String ratioCol = getValue(RATIO_COLUMN).toString();
        return configureLoader(new ProbeSetLoader(ratioCol), ProbeFileConstants.FILE_LABEL);
    }

}
