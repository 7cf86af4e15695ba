package app.norvitia.settings;

import app.bratetix.FileSpec;
import bd.bratetix.operations.Corrector;
import bd.bratetix.operations.SpotFilter;
import bratetix.settings.SettingsStep;
import bd.norvitia.operations.Normalizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Base settings for two-color array files. Two-color array settings derive from this class.
 */
public abstract class BaseArraySettings extends BaseSettings {

  /**
   * Constructor.
   * @param aName Name.
   * @param aNeedBackgroundCorrection True if background correction is required.
   * @param aChannelSettings Value passed to the channel step.
   */
  public BaseArraySettings(String aName, boolean aNeedBackgroundCorrection, String aChannelSettings) {
    super(aName);
    List<SettingsStep> steps = new ArrayList<SettingsStep>();
    // When the flag is set, the flagged-spots step comes first.
    if (aNeedBackgroundCorrection) {
      steps.add(DefaultSettings.backgroundCorrectionOptions());
    }

    // Case-sensitive match anywhere in the name selects the ImaGene channel step.
    if (aName.indexOf("ImaGene") >= 0) {
      steps.add(DefaultSettings.removeFlaggedSpotsOperations(aChannelSettings));
    } else {
      steps.add(DefaultSettings.removeFlaggedSpotsSetting(aChannelSettings));
    }
    // Normalization then replicate combining always follow the channel step, in this order.
    steps.add(DefaultSettings.createNormalizationSettings());
    steps.add(DefaultSettings.createCombineReplicatesSettings());
    // The array order is the step order.
    setSteps(steps.toArray(new SettingsStep[0]));
  }

  /**
   * Returns the background correction operation.
   * @return Background correction operation.
   */
  protected SettingsStep<Corrector> getBackgroundCorrection() {
    // Unchecked cast: the option under this name must hold a Corrector step.
    return (SettingsStep<Corrector>) this.getOption("Background Correction");
  }

  /**
   * Returns the normalization operation.
   * @return Normalization operation.
   */
  protected SettingsStep<Normalizer> getNormalization() {
    return (SettingsStep<Normalizer>) getOption("Normalization");
  }

  /**
   * Returns the flagged spots filter.
   * @return Flagged spots filter.
   */
  protected SettingsStep<SpotFilter> getRemoveFlaggedSpots() {
    return (SettingsStep<SpotFilter>) getOption("Remove Flagged Spots");
  }

  /**
   * Requires a data file and two sample files. 
   */
  @Override
  public void validateSpec(FileSpec aFiles) {
    // All three entries are required: the data file and one sample per channel.
    requireSpecified("File", aFiles);
    requireSpecified("Channel 1 Sample", aFiles);
    requireSpecified("Channel 2 Sample", aFiles);
  }

}
