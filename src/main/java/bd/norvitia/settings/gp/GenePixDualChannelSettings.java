package bd.norvitia.settings.gp;

import bd.norvitia.process.GenePixProcessor;
import bd.norvitia.process.SampleProcessor;
import app.norvitia.settings.ChannelSettings;

public class GenePixDualChannelSettings extends ChannelSettings {

    public GenePixDualChannelSettings() {
        // Same comma-separated list as GenePixSingleChannelSettings. This type has no getVendor
        // override.
        super("GenePix", true, "-50,-75,-100");
    }

    @Override
    public SampleProcessor createProcess() {
        GenePixProcessor process = new GenePixProcessor("GenePix");
        // Only the GenePix types set a background corrector.
        process.setCorrector(getBackgroundCorrection().getOperation());
        process.setFlaggedSpotFilter(getRemoveFlaggedSpots().getOperation());
        process.setNormalizer(getNormalization().getOperation());
        process.setSummarizer(getCombineReplicatesSettings().getOperation());
        return process;
    }

    @Override
    public int getChannelCount() {
        return 2;
    }
}
