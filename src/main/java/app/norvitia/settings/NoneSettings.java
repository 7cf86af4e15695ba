package app.norvitia.settings;

import bd.norvitia.operations.Operation;
import bratetix.settings.OperationSettingsBase;
import bd.norvitia.operations.IdentityNormalizer;

/**
 * Settings for the identity operation.
 */
public class NoneSettings extends OperationSettingsBase<Operation> {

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
  public Operation createOperation() {
    // Each call returns a new IdentityNormalizer, typed here as an Operation.
    return new IdentityNormalizer();
  }

}
