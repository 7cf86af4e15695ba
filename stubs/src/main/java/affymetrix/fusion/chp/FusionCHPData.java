// Stands in for the Affymetrix Fusion/Calvin file SDK: any CHP file read through the registry.
package affymetrix.fusion.chp;

/**
 * A CHP file as read by {@link FusionCHPDataReg}; each format's class narrows it by fromBase.
 */
public abstract class FusionCHPData {

    private final String fileName;

    protected FusionCHPData(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
