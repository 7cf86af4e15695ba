/*
 * Exposes one percentile cut parameter, defaulting to 0.5 and limited to 0.1–0.9, and builds a
 * QuantileNormalizer from it each time an operation is created.
 */
package app.norvitia.settings;

import bratetix.settings.OperationSettingsBase;
import bd.norvitia.operations.Normalizer;
import bd.norvitia.operations.QuantileNormalizer;

/**
 * Settings for percentile normalization.
 */
public class PercentileNormalizationSettings extends OperationSettingsBase<Normalizer> {

  private static final String PERCENTILE_CUT_KEY = "Percentile Cut (0.1 - 0.9)";

  /**
   * Constructor.
   */
  public PercentileNormalizationSettings() {
    super("Percentile Normalization");
    createParam(PERCENTILE_CUT_KEY, 0.5d).setRange(0.1d, 0.9d);
  }

  /**
   * Creates a percentile normalization operation.
   * @return Percentile normalization operation.
   */
  @Override
  public Normalizer createOperation() {
    // The cast assumes the stored value is a Double, as created from the 0.5d default in the
    // constructor.
    return new QuantileNormalizer((Double) getValue(PERCENTILE_CUT_KEY));
  }

}
