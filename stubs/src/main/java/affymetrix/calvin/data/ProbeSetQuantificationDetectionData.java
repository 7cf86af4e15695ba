// Stands in for the Affymetrix Fusion/Calvin file SDK: a probe set's quantification with detection.
package affymetrix.calvin.data;

/**
 * A probe set's name (or id) and quantification, from a file that also holds detection p-values.
 */
public class ProbeSetQuantificationDetectionData extends ProbeSetQuantificationData {

    /**
     * This stub keeps no detection p-value, unlike the SDK class, which also carries one.
     */
    public ProbeSetQuantificationDetectionData(String name, float quantification) {
        super(name, quantification);
    }
}
