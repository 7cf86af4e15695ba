// Stands in for the Affymetrix Fusion/Calvin file SDK: an expression result of a GCOS CHP file.
package affymetrix.fusion.chp;

/**
 * One probe set's expression signal and detection call; refilled by
 * {@link FusionCHPLegacyData#getExpressionResults}.
 */
public class FusionExpressionProbeSetResults {

    private static final String[] DETECTION = { "P", "M", "A", "No Call" };

    private float signal;
    private int detection;

    void set(float signal, int detection) {
        this.signal = signal;
        this.detection = detection;
    }

    public float getSignal() {
        return signal;
    }

    /**
     * @return P (present), M (marginal), A (absent) or No Call; empty for a code outside those
     */
    public String getDetectionString() {
        return detection >= 0 && detection < DETECTION.length ? DETECTION[detection] : "";
    }
}
