/*
 * Supplies the package-private "Quantile Normalization" option. Each createOperation call returns
 * a new NormalizationProcessor, and DefaultSettings lists it second.
 */
package app.norvitia.settings;

import bratetix.settings.OperationSettingsBase;
import bd.norvitia.operations.Normalizer;
import bd.norvitia.process.NormalizationProcessor;

class QuantileNormalizationSetting extends OperationSettingsBase<Normalizer> {
    public QuantileNormalizationSetting() {
        super("Quantile Normalization");
    }

    @Override
    public Normalizer createOperation() {
        return new NormalizationProcessor();
    }
}
