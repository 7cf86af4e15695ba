/*
 * Fixed one channel setting for Agilent FE files that uses the same flag column string as the dual
 * channel variant. Each createProcess call builds a FlagFileProcess and gives it the flagged spot
 * filter, normalization as its transform and replicate combining as its final transform.
 */
package bd.norvitia.settings.fe;

import bd.norvitia.process.FlagFileProcess;
import bd.norvitia.process.SampleProcessor;
import app.norvitia.settings.ProcessingSettings;

public class AgilentFeSingleChannelSettings extends ProcessingSettings {
    public AgilentFeSingleChannelSettings() {
        super("Agilent FE Single Channel", true, "IsSaturated,IsFeatNonUnifOL");
    }

    @Override
    public SampleProcessor createProcess() {
        FlagFileProcess process = new FlagFileProcess();
        process.setFlaggedSpotFilter(getRemoveFlaggedSpots().createOperation());
        process.setTransform(getNormalization().createOperation());
        process.setFinalTransform(getCombineReplicatesSettings().createOperation());
        return process;
    }

    @Override
    public int getChannelCount() {
        return 1;
    }

    @Override
    public String getVendor() {
        return "Agilent";
    }
}
