/*
 * Supplies the "None" normalization option, whose operation is a new PassThroughNormalizer;
 * DefaultSettings lists it first.
 */
package app.norvitia.settings;

import bratetix.settings.OperationSettingsBase;
import bd.norvitia.operations.Normalizer;
import bd.norvitia.operations.PassThroughNormalizer;

public class NoneNormalizationSettings extends OperationSettingsBase<Normalizer> {
    public NoneNormalizationSettings() {
        super("None");
    }

    @Override
    public Normalizer createOperation() {
        return new PassThroughNormalizer();
    }
}
