// Stands in for the Affymetrix Fusion/Calvin file SDK: a probe set's quantification.
package affymetrix.calvin.data;

/**
 * A probe set's name (or id) and quantification.
 */
public class ProbeSetQuantificationData {

    private final String name;
    private final float quantification;

    public ProbeSetQuantificationData(String name, float quantification) {
        this.name = name;
        this.quantification = quantification;
    }

    public String getName() {
        return name;
    }

    public float getQuantification() {
        return quantification;
    }
}
