package app.norvitia.settings;

import bd.bratetix.operations.Summarizer;
import bratetix.settings.OperationSettingsBase;
import bd.norvitia.operations.IdentityNormalizer;

/**
 * Settings for the identity operation.
 */
public class NoneSettings extends OperationSettingsBase<Summarizer> {

  /**
   * Constructor.
   */
  public NoneSettings() {
    // Takes no parameters.
    super("None");    
  }

  /**
   * Creates a none operation.
   * @return Identity operation.
   */
  @Override
  public Summarizer createOperation() {
    // Each call returns a new IdentityNormalizer.
    return new IdentityNormalizer();
  }

}
