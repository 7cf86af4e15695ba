/*
 * Replicate settings for Agilent feature-extraction data. The pipeline first removes spots flagged
 * IsSaturated or IsFeatNonUnifOL. It adds a choice of signal-ratio direction, retunes FASST
 * segmentation and the gain/loss thresholds, and builds an AgilentFeLoader from the spot filter
 * and the chosen ratio.
 */
package bd.nexus.settings.fe;

import bd.bratetix.operations.SpotFilter;
import bratetix.settings.OperationSettings;
import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import nexus.io.probeloader.AgilentFeLoader;
import nexus.io.probeloader.ProbeLoader;
import bd.nexus.settings.AnalysisPipelines;
import bd.nexus.settings.ReplicateSettings;

public class AgilentFeSettings extends ReplicateSettings {

    public static final String NAME = "Agilent FE";
    /**
     * The cutoff is 5e-6 and is handed to the superclass constructor.
     */
    public static final double P_VALUE_CUTOFF = 0.000005;
    public static final String SIGNAL_RATIO_KEY = "Signal Ratio";
    public static final String RATIO_RED_OVER_GREEN = "rProcessedSignal/gProcessedSignal";
    public static final String RATIO_GREEN_OVER_RED = "gProcessedSignal/rProcessedSignal";

    public AgilentFeSettings() {
        super(NAME, new SettingsStep[] {
                        AnalysisPipelines.removeFlaggedSpotsSetting("IsSaturated,IsFeatNonUnifOL")
                },
                P_VALUE_CUTOFF,
                false
        );

        // The "Analysis" step is fetched after the superclass has built the pipeline, so that its
        // operations can be retuned below.
        SettingsStep step = getOption("Analysis");

        properties.addChoiceProperty(SIGNAL_RATIO_KEY,
                new String[]{RATIO_GREEN_OVER_RED, RATIO_RED_OVER_GREEN},
                RATIO_GREEN_OVER_RED);

        // Only the first operation named "FASST Segmentation" gets "Big Loss" set to -1.25; the
        // loop stops after that match.
        for (OperationSettings set : step.getOperations()) {
            if ("FASST Segmentation".equals(set.getName())) {
                set.setValue("Big Loss", -1.25);
                break;
            }
        }
        applyGainLossThresholds(1.14, 0.2, -0.23, -1.1);
    }

    @Override
    protected ProbeLoader createProbeLoader(BuildSource source) {
        SpotFilter filter = (SpotFilter)getOption("Remove Flagged Spots").createOperation();
        // Any stored ratio other than the red-over-green string, including the green-over-red
        // default, makes the flag false.
        boolean redOverGreen = properties.getString(SIGNAL_RATIO_KEY).equals(RATIO_RED_OVER_GREEN);

        return configureLoader(new AgilentFeLoader(filter, redOverGreen), defaultName);
    }

}
