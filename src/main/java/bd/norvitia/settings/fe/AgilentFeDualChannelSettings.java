/*
 * Fixed two channel setting for Agilent FE files that passes IsSaturated and IsFeatNonUnifOL to
 * the base settings as one comma separated string. Each createProcess call wires flagged spot
 * removal, normalization and replicate combining into a new AgilentProcessor.
 */
package bd.norvitia.settings.fe;

import bd.norvitia.process.AgilentProcessor;
import bd.norvitia.process.SampleProcessor;
import app.norvitia.settings.BaseArraySettings;

public class AgilentFeDualChannelSettings extends BaseArraySettings {

    public AgilentFeDualChannelSettings() {
        super("Agilent FE", false, "IsSaturated,IsFeatNonUnifOL");
    }

    @Override
    public SampleProcessor createProcess() {
        AgilentProcessor process = new AgilentProcessor();
        process.setIntensityNormalizer(getRemoveFlaggedSpots().createOperation());
        process.setNormalizer(getNormalization().createOperation());
        process.setScaler(getCombineReplicatesSettings().createOperation());
        return process;
    }

    @Override
    public int getChannelCount() {
        return 2;
    }

    @Override
    public String getVendor() {
        return "Agilent";
    }

}
