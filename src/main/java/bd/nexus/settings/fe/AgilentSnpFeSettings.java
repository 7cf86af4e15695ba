/*
 * SNP variant of the Agilent feature-extraction settings. It reuses the flagged-spot filter, the
 * ratio-direction choice and the loader construction of AgilentFeSettings. It passes true where
 * that class passes false to the ReplicateSettings constructor. It then retunes the genotype and
 * LOH thresholds and the gain/loss thresholds.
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

public class AgilentSnpFeSettings extends ReplicateSettings {
    public static final String NAME = "Agilent SNP FE";
    public static final String REFERENCE_GENOTYPE = "ReferenceGenotype";
    public static final String REFERENCE_FILES_SETTING = "AgilentSNPReferenceFiles";
    public static final double P_VALUE_CUTOFF = 0.000005;

    public AgilentSnpFeSettings() {
        super(NAME, new SettingsStep[] {
                        AnalysisPipelines.removeFlaggedSpotsSetting("IsSaturated,IsFeatNonUnifOL")
                },
                P_VALUE_CUTOFF,
                true
        );
        SettingsStep step = getOption("Analysis");

        // The ratio property reuses the key, choices and green-over-red default of
        // AgilentFeSettings, so both settings read the same property name.
        properties.addChoiceProperty(AgilentFeSettings.SIGNAL_RATIO_KEY,
                new String[]{AgilentFeSettings.RATIO_GREEN_OVER_RED, AgilentFeSettings.RATIO_RED_OVER_GREEN},
                AgilentFeSettings.RATIO_GREEN_OVER_RED);

        // Each threshold is set only on operations that already report a value for it, so
        // operations without that key are left unchanged. Unlike the non-SNP class, the loop
        // visits every operation instead of stopping at the first match.
        for (OperationSettings set : step.getOperations()) {
            if (set.getValue("Homozygous Frequency Threshold") != null)
                set.setValue("Homozygous Frequency Threshold", 0.85);
            if (set.getValue("Homozygous Value Threshold") != null)
                set.setValue("Homozygous Value Threshold", 0.75);
            if (set.getValue("Heterozygous Imbalance Threshold") != null)
                set.setValue("Heterozygous Imbalance Threshold", 0.30);
            if (set.getValue("Minimum LOH Length (KB)") != null)
                set.setValue("Minimum LOH Length (KB)", 1000);
        }
        // These gain/loss values differ from the non-SNP values 1.14, 0.2 and -0.23 in their first
        // three positions and share the last value, -1.1.
        applyGainLossThresholds(0.7, 0.18, -0.18, -1.1);
    }

    @Override
    protected ProbeLoader createProbeLoader(BuildSource source) {
        SpotFilter filter = (SpotFilter)getOption("Remove Flagged Spots").createOperation();
        // Red-over-green is the only stored value that sets the flag; every other value, including
        // the default, leaves it false.
        boolean redOverGreen = properties.getString(AgilentFeSettings.SIGNAL_RATIO_KEY).equals(AgilentFeSettings.RATIO_RED_OVER_GREEN);

        return configureLoader(new AgilentFeLoader(filter, redOverGreen), defaultName);
    }
}
