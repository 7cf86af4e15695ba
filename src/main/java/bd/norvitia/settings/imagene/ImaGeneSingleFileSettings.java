/*
 * Two-channel settings whose processor is a FileSignalProcess. It reuses the two-channel column
 * keys and defaults. Each createProcess call wires the inherited background correction,
 * flagged-spot removal, normalization and replicate-combining operations into a new processor. The
 * signal parameter sets its signal column and the background parameter sets its control column.
 */
package bd.norvitia.settings.imagene;

import bd.norvitia.process.FileSignalProcess;
import bd.norvitia.process.SampleProcessor;
import app.norvitia.settings.BaseArraySettings;

public class ImaGeneSingleFileSettings extends BaseArraySettings {

  public ImaGeneSingleFileSettings() {
    super("ImaGene Single File", true, "1,2,3");
    setParameter(ImaGeneMultiChannelSettings.SIGNAL_COLUMN, "Signal Mean");
    setParameter(ImaGeneMultiChannelSettings.BACKGROUND_COLUMN,
      "Background Median");
  }

  @Override
  public SampleProcessor createProcess() {
    // A new processor per call, so settings changed afterwards only affect later calls.
    FileSignalProcess rawProcessor = new FileSignalProcess();
    rawProcessor
      .setBackgroundCorrector(getBackgroundCorrection()
        .createOperation());
    rawProcessor.setIntensityNormalizer(getRemoveFlaggedSpots()
      .createOperation());
    rawProcessor.setNormalizer(getNormalization()
      .createOperation());
    // The signal parameter feeds the signal column and the background parameter feeds the control
    // column. Both values are read at call time and must be non-null for toString.
    rawProcessor.setSignalColumn(getValue(ImaGeneMultiChannelSettings.SIGNAL_COLUMN)
      .toString());
    rawProcessor.setControlColumn(getValue(ImaGeneMultiChannelSettings.BACKGROUND_COLUMN)
      .toString());
    rawProcessor
      .setScaler(getCombineReplicatesSettings()
        .createOperation());
    return rawProcessor;
  }

  @Override
  public int getChannelCount() {
    // Reports two channels, like the two-channel settings, unlike the single-channel settings.
    return 2;
  }

  @Override
  public String getVendor() {
    return "Exiqon";
  }

}
