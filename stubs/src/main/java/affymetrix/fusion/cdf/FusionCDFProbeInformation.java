// Stands in for the Affymetrix Fusion/Calvin file SDK: one probe (cell) of a CDF probe group.
package affymetrix.fusion.cdf;

/**
 * A probe's position on the array and its probe and target bases; refilled by
 * {@link FusionCDFProbeGroupInformation#getCell}.
 */
public class FusionCDFProbeInformation {

    private int x;
    private int y;
    private char pBase;
    private char tBase;

    void set(int x, int y, char pBase, char tBase) {
        this.x = x;
        this.y = y;
        this.pBase = pBase;
        this.tBase = tBase;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public char getPBase() {
        return pBase;
    }

    public char getTBase() {
        return tBase;
    }
}
