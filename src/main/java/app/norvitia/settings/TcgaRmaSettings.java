/*
 * Configures single-channel tab-delimited processing. The constructor stores default column names
 * for probe ID, signal and flag, and adds flagged-spot removal and replicate-combining steps.
 * createProcess copies the three column names into a GenericTabProcessor and attaches operations
 * built from the two steps.
 */
package app.norvitia.settings;

import bd.bratetix.operations.SpotFilter;
import bratetix.settings.SettingsStep;
import bd.norvitia.process.GenericTabProcessor;
import bd.norvitia.process.SampleProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for TCGA RMA files.
 */
public class TcgaRmaSettings extends BaseSettings {

  /**
   * Key for signal column.
   */
  public static final String SIGNAL_COLUMN_KEY = "Signal Column";
  /**
   * Key for flag column.
   */
  public static final String FLAG_COLUMN_KEY = "Flag Column";
  /**
   * Key for probe ID column.
   */
  public static final String PROBE_ID_COLUMN_KEY = "Probe Id Column";

  /**
   * Constructor.
   */
  public TcgaRmaSettings() {
    super("TCGA RMA");
    setParameter(PROBE_ID_COLUMN_KEY, "Probe Id");
    setParameter(SIGNAL_COLUMN_KEY, "Signal");
    setParameter(FLAG_COLUMN_KEY, "Call");
    List<SettingsStep> steps = new ArrayList<SettingsStep>();
    steps.add(DefaultSettings.removeFlaggedSpotsSetting(""));
    steps.add(DefaultSettings.createCombineReplicatesSettings());
    this.setSteps(steps.toArray(new SettingsStep[0]));
  }

  /**
   * Creates a process from these settings.
   * @return New data processor.
   */
  @Override
  public SampleProcessor createProcess() {
    GenericTabProcessor proc = new GenericTabProcessor();
    // toString is called without a null check, so each of the three column parameters must hold a
    // value; the constructor supplies defaults for all three.
    proc.setProbeIdColumn(getValue(PROBE_ID_COLUMN_KEY).toString());
    proc.setSignalColumn(getValue(SIGNAL_COLUMN_KEY).toString());
    proc.setFlagColumn(getValue(FLAG_COLUMN_KEY).toString());
    // The filter comes from the option named "Remove Flagged Spots", which is the first step added
    // in the constructor.
    proc.setFlaggedSpotFilter(removeFlaggedSpotsSetting().createOperation());
    proc.setFinalTransform(getCombineReplicatesSettings().createOperation());
    return proc;
  }

  /**
   * Returns "Affymetrix".
   * @return Vendor.
   */
  @Override
  public String getVendor() {
    // Reports the same vendor string as the CHP settings, although these files are read by the
    // tab-text processor.
    return "Affymetrix";
  }

  @Override
  public int getChannelCount() {
    return 1;
  }

  /**
   * The cast is unchecked and valid only while the option under this name is the flagged-spot
   * step.
   */
  private SettingsStep<SpotFilter> removeFlaggedSpotsSetting() {
    return (SettingsStep<SpotFilter>) getOption("Remove Flagged Spots");
  }

}
