package app.nexus.solo;

/**
 * Source of selected sample names.
 */
public interface SampleSelectionSource {
  /**
   * Names of the samples currently selected; see isMultiSelect for whether several may be
   * returned.
   */
  public String[] getSelectedNames();
  public boolean isMultiSelect();
}
