package bd.cgh.segment;

import genome.model.RegionList;
import app.ui.InputField;
import app.ui.UiException;

/**
 * <p>
 * Converts input into a sequence.
 * </p>
 *
 */
public interface Converter<To,From> {

  /**
   * Reads the input field; input problems surface as UiException.
   */
  public RegionList<To>  convert(InputField  input) throws UiException;

  public String describe();

}
