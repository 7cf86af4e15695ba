/*
 * Classifies a log ratio against four thresholds held in one array, testing the high levels before
 * the plain ones.
 */
package app.nexus.process;

/**
 * The log-ratio thresholds a copy-number caller applies on one chromosome. A NaN threshold turns
 * its call off. The constants name the threshold table columns (see ResultLabels.labelNames).
 */
public class Thresholds {

    public static final String GAIN = ResultLabels.normalLabel;
    public static final String LOSS = ResultLabels.tertiaryLabel;

    /**
     * High gain, gain, loss and big loss, in that order.
     */
    public final double[] values;

    public Thresholds(double highGain, double gain, double loss, double bigLoss) {
        values = new double[] {highGain, gain, loss, bigLoss};
    }

    /**
     * 2 for high gain, 1 for gain, -1 for loss, -2 for big loss and 0 otherwise, including NaN.
     */
    public int call(double value) {
        // NaN compares false, so a NaN threshold never matches. With 1.0, 0.3, -0.3, -1.0, a value
        // of 0.5 gives 1 and -1.2 gives -2, because big loss is tested before loss.
        if (value >= values[0]) return 2;
        if (value >= values[1]) return 1;
        if (value <= values[3]) return -2;
        if (value <= values[2]) return -1;
        return 0;
    }
}
