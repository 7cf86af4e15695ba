package app.norvitia.settings;

import bd.norvitia.process.AffyCelArrayProcess;
import bd.norvitia.process.ProcessStep;

/**
 * Single-channel CEL type. It registers no settings steps, and every call returns a fresh
 * AffyCelArrayProcess.
 */
public class AffymetrixCelSettings extends BaseSettings {

    @Override
    public String getVendor() {
        return "Affymetrix";
    }

    public AffymetrixCelSettings() {
        super("Affymetrix CEL");
    }

    @Override
    public ProcessStep createProcess() {
        return new AffyCelArrayProcess();
    }

    @Override
    public int getChannelCount() {
        return 1;
    }
}
