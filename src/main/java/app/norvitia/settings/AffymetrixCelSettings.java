/*
 * Describes the Affymetrix CEL data type: one channel, vendor "Affymetrix", and a new
 * AffyCelArrayProcess from each createProcess call, with file-spec validation inherited from
 * BaseSettings.
 */
package app.norvitia.settings;

import bd.norvitia.process.AffyCelArrayProcess;
import bd.norvitia.process.SampleProcessor;

public class AffymetrixCelSettings extends BaseSettings {

    @Override
    public String getVendor() {
        return "Affymetrix";
    }

    public AffymetrixCelSettings() {
        super("Affymetrix CEL");
    }

    @Override
    public SampleProcessor createProcess() {
        return new AffyCelArrayProcess();
    }

    @Override
    public int getChannelCount() {
        return 1;
    }
}
