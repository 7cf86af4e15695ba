// Stands in for the Affymetrix Fusion/Calvin file SDK: one probe set (unit) of a CDF file.
package affymetrix.fusion.cdf;

import java.util.List;

/**
 * A probe set's groups of cells; refilled by {@link FusionCDFData#getProbeSetInformation}.
 */
public class FusionCDFProbeSetInformation {

    private List<FusionCDFProbeGroupInformation.Group> groups;

    void set(List<FusionCDFProbeGroupInformation.Group> groups) {
        this.groups = groups;
    }

    public int getNumGroups() {
        return groups.size();
    }

    public void getGroup(int index, FusionCDFProbeGroupInformation group) {
        group.set(groups.get(index));
    }

    /**
     * @return the cells of all its groups
     */
    public int getNumCells() {
        int n = 0;
        for (FusionCDFProbeGroupInformation.Group g : groups) {
            n += g.x.length;
        }
        return n;
    }
}
