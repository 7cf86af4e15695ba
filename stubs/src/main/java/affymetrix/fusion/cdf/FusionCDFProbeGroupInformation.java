// Stands in for the Affymetrix Fusion/Calvin file SDK: a group (block) of a CDF probe set.
package affymetrix.fusion.cdf;

/**
 * A group of a probe set's cells; refilled by {@link FusionCDFProbeSetInformation#getGroup}.
 */
public class FusionCDFProbeGroupInformation {

    private Group group;

    /** A group's cells as parallel arrays. */
    static final class Group {
        final int[] x;
        final int[] y;
        final char[] pBase;
        final char[] tBase;

        Group(int cells) {
            x = new int[cells];
            y = new int[cells];
            pBase = new char[cells];
            tBase = new char[cells];
        }
    }

    void set(Group group) {
        this.group = group;
    }

    public int getNumCells() {
        return group.x.length;
    }

    public void getCell(int index, FusionCDFProbeInformation probe) {
        probe.set(group.x[index], group.y[index], group.pBase[index], group.tBase[index]);
    }
}
