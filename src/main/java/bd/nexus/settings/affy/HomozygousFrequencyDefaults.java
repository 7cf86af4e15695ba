/*
 * Sets the Homozygous Frequency Threshold to 0.85 on every operation in a settings step that
 * already has a non-null value for that threshold.
 */
package bd.nexus.settings.affy;

import bratetix.settings.OperationSettings;
import bratetix.settings.SettingsStep;

public class HomozygousFrequencyDefaults {

    public static void applyHomozygousThreshold(SettingsStep<?> step) {
        for (OperationSettings operation : step.getOperations()) {
            // Operations that lack the threshold are left alone, so the value is never added where
            // it did not exist before.
            if (operation.getValue("Homozygous Frequency Threshold") != null) {
                operation.setValue("Homozygous Frequency Threshold", 0.85);
            }
        }
    }

}
