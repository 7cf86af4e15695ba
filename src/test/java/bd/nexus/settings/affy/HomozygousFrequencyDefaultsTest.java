/*
 * Checks that HomozygousFrequencyDefaults.applyHomozygousThreshold sets the Homozygous Frequency
 * Threshold to 0.85 only on those operations in a step that already declare that param, and adds
 * nothing to the rest.
 */
package bd.nexus.settings.affy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import bratetix.settings.OperationSettings;
import bratetix.settings.OperationSettingsBase;
import bratetix.settings.SettingsStep;

import org.junit.Test;

public class HomozygousFrequencyDefaultsTest {

    /**
     * Builds an operation whose createOperation returns its name; with the flag set, it declares
     * the threshold at 0.5, so reading 0.85 afterwards shows the value was overwritten.
     */
    private static OperationSettingsBase<String> operation(String name, boolean withThreshold) {
        OperationSettingsBase<String> op = new OperationSettingsBase<String>(name) {
            @Override
            public String createOperation() {
                return getName();
            }
        };
        if (withThreshold) {
            op.createParam("Homozygous Frequency Threshold", 0.5);
        }
        return op;
    }

    @Test
    public void onlyOperationsWithTheThresholdGetTheDefault() {
        OperationSettingsBase<String> loh = operation("SNP-FASST2 Segmentation", true);
        OperationSettingsBase<String> plain = operation("FASST2 Segmentation", false);
        SettingsStep<String> step = new SettingsStep<String>("Analysis", new OperationSettings[] { plain, loh });

        HomozygousFrequencyDefaults.applyHomozygousThreshold(step);

        assertEquals(0.85, loh.getDouble("Homozygous Frequency Threshold"), 0.0);
        assertNull(plain.getValue("Homozygous Frequency Threshold"));
        // An empty names array shows the plain operation did not even get the param with a null
        // value.
        assertEquals(0, plain.getNames().length);
    }
}
