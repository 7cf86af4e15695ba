/*
 * Fixed two channel GenePix setting that also turns the base background correction choice into an
 * operation. Each new GenePixProcessor receives background correction, flagged spot removal,
 * normalization and replicate combining. The -50,-75,-100 string goes to the superclass unchanged.
 */
package bd.norvitia.settings.gp;

import bd.norvitia.process.GenePixProcessor;
import bd.norvitia.process.SampleProcessor;
import app.norvitia.settings.BaseArraySettings;

public class GenePixDualChannelSettings extends BaseArraySettings {

    public GenePixDualChannelSettings() {
        super("GenePix", true, "-50,-75,-100");
    }

    @Override
    public SampleProcessor createProcess() {
        GenePixProcessor process = new GenePixProcessor("GenePix");
        process.setBackgroundCorrector(getBackgroundCorrection().createOperation());
        process.setIntensityNormalizer(getRemoveFlaggedSpots().createOperation());
        process.setNormalizer(getNormalization().createOperation());
        process.setScaler(getCombineReplicatesSettings().createOperation());
        return process;
    }

    @Override
    public int getChannelCount() {
        return 2;
    }
}
