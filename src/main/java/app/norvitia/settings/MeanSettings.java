package app.norvitia.settings;

import bd.bratetix.operations.Summarizer;
import bratetix.settings.OperationSettingsBase;
import bd.norvitia.operations.MeanOperation;

/**
 * Settings for the mean operation.
 */
public class MeanSettings extends OperationSettingsBase<Summarizer> {

  /**
   * Constructor.
   */
  public MeanSettings() {
    // Takes no parameters.
    super("Mean");    
  }

  /**
   * Creates a mean operation.
   * @return Mean operation.
   */
  @Override
  public Summarizer createOperation() {
    // Each call returns a new MeanOperation, so processes share no operation state.
    return new MeanOperation();
  }

}
