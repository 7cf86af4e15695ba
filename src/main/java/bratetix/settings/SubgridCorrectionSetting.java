/*
 * Settings with one choice parameter, Type. Each createOperation builds a new SubgridCorrection
 * from the value Type holds at that moment.
 */
package bratetix.settings;

import bd.bratetix.operations.Corrector;
import bd.bratetix.operations.SubgridCorrection;

public class SubgridCorrectionSetting extends OperationSettingsBase<Corrector> {
    public SubgridCorrectionSetting(String name) {
        super(name);
        // The Type parameter allows Mean, Median or Mode and starts as Median. createOperation
        // passes its current value on.
        params.addChoiceProperty("Type", new String[]{"Mean", "Median", "Mode"},
            "Median");
    }

    @Override
    public Corrector createOperation() {
        // The cast relies on the choice property holding one of its String options.
        return new SubgridCorrection((String) params.getValue("Type"));
    }
}
