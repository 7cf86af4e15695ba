/*
 * Configures how single-channel CHP files are processed. The constructor registers a "Perform Log
 * 2" parameter, which defaults to false, and two steps: flagged-spot removal and replicate
 * combining. createProcess reads that parameter and both steps back by name to configure a
 * PsiProcessor.
 */
package app.norvitia.settings;

import bd.bratetix.operations.SpotFilter;
import bratetix.settings.SettingsStep;
import bd.norvitia.process.SampleProcessor;
import bd.norvitia.process.PsiProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for Affymetrix CHP input files.
 */
public class AffymetrixChpSettings extends BaseSettings {

  /**
   * Settings name.
   */
  public static final String NAME = "Affymetrix CHP";

  /**
   * Constructor.
   */
  public AffymetrixChpSettings() {
    super(NAME);
    // The key must match the one read in createProcess, since both sides look the value up by this
    // exact string.
    setParameter("Perform Log 2", Boolean.valueOf(false));
    List<SettingsStep> steps = new ArrayList<SettingsStep>();
    steps.add(DefaultSettings.removeFlaggedSpotsSetting("A"));
    steps.add(DefaultSettings.createCombineReplicatesSettings());
    this.setSteps(steps.toArray(new SettingsStep[0]));

  }

  /**
   * Returns "Affymetrix".
   * @return Vendor.
   */
  @Override
  public String getVendor() {
    return "Affymetrix";
  }

  /**
   * Creates a process based on this settings object.
   * @return The new process.
   */
  @Override
  public SampleProcessor createProcess() {
    PsiProcessor process = new PsiProcessor();

    // The value is parsed through toString, so either a stored Boolean or the text "true" (any
    // case) gives true and other text gives false. A missing value leaves the processor's own
    // setting untouched.
    Object performLogValue = this.getValue("Perform Log 2");
    if (performLogValue != null) {
      process.setLogTransform(Boolean.parseBoolean(performLogValue.toString()));
    }

    // Both operations come from the steps added in the constructor, looked up by option name.
    process.setFlaggedSpotFilter(getRemoveFlaggedSpots().createOperation());
    process.setFinalTransform(getCombineReplicatesSettings().createOperation());
    return process;
  }

  @Override
  public int getChannelCount() {
    return 1;
  }

  /**
   * The cast is unchecked and holds only while the option named "Remove Flagged Spots" is the
   * flagged-spot step added in the constructor.
   */
  private SettingsStep<SpotFilter> getRemoveFlaggedSpots() {
    return (SettingsStep<SpotFilter>) getOption("Remove Flagged Spots");
  }

}
