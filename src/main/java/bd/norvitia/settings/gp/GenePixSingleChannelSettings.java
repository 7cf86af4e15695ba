/*
 * One channel GenePix setting that still builds a DualChannelProcess named after the setting. The
 * background correction operation is passed through setNormalizer, while flagged spot removal,
 * normalization and replicate combining fill the filter, transform and final transform slots.
 */
package bd.norvitia.settings.gp;

import bd.norvitia.process.DualChannelProcess;
import bd.norvitia.process.SampleProcessor;
import app.norvitia.settings.ProcessingSettings;

public class GenePixSingleChannelSettings extends ProcessingSettings {
    public GenePixSingleChannelSettings() {
        super("Genepix Single Channel", true, "-50,-75,-100");
    }

    @Override
    public SampleProcessor createProcess() {
        DualChannelProcess process = new DualChannelProcess("Genepix Single Channel");
        process.setNormalizer(getBackgroundCorrection().createOperation());
        process.setFlaggedSpotFilter(getRemoveFlaggedSpots().createOperation());
        process.setTransform(getNormalization().createOperation());
        process.setFinalTransform(getCombineReplicatesSettings().createOperation());
        return process;
    }

    @Override
    public int getChannelCount() {
        return 1;
    }
}
