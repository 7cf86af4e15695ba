package bd.norvitia.settings.fe;

import bd.norvitia.process.AgilentProcessor;
import bd.norvitia.process.SampleProcessor;
import app.norvitia.settings.ChannelSettings;

public class AgilentFeDualChannelSettings extends ChannelSettings {

    public AgilentFeDualChannelSettings() {
        // This passes false where the GenePix types pass true, and createProcess sets no
        // corrector.
        super("Agilent FE", false, "IsSaturated,IsFeatNonUnifOL");
    }

    @Override
    public SampleProcessor createProcess() {
        AgilentProcessor process = new AgilentProcessor();
        process.setFlaggedSpotFilter(getRemoveFlaggedSpots().getOperation());
        process.setNormalizer(getNormalization().getOperation());
        process.setSummarizer(getCombineReplicatesSettings().getOperation());
        return process;
    }

    @Override
    public int getChannelCount() {
        return 2;
    }

    @Override
    public String getVendor() {
        // The GenePix types do not override getVendor.
        return "Agilent";
    }

}
