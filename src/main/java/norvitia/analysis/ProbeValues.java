/*
 * Holds one probe's name with its Channel 1 values and optional Channel 2 values, and derives
 * NaN-ignoring means from them; a null Channel 2 marks a single-channel source.
 */
package norvitia.analysis;

import app.math.MatrixUtils;
import app.util.ArrayUtils;

public class ProbeValues {

    public final String name;

    private final double[] channel1;

    private final double[] channel2;

    /**
     * Blank with empty arrays, used to pad a merged row where a source lacks this probe.
     */
    public ProbeValues(String name, boolean hasChannel2) {
        this.name = name;
        channel1 = new double[0];
        channel2 = hasChannel2 ? new double[0] : null;
    }

    public ProbeValues(String name, double[] channel1, double[] channel2) {
        this.name = name;
        this.channel1 = channel1;
        this.channel2 = channel2;
    }

    public double getChannel1Mean() {
        return ArrayUtils.meanIgnoringNaN(channel1);
    }

    public double getChannel2Mean() {
        return ArrayUtils.meanIgnoringNaN(channel2);
    }

    /**
     * Unlike the getters, this returns NaN without averaging when the chosen channel is null.
     */
    public double meanOf(boolean channel1) {
        double[] values = channel1 ? this.channel1 : channel2;
        if (values == null) {
            return Double.NaN;
        }
        return ArrayUtils.meanIgnoringNaN(values);
    }

    public double getCombinedMean() {
        if (channel2 == null) {
            return meanOf(true);
        }
        double[] A = MatrixUtils.subtract(channel1, channel2);
        return ArrayUtils.meanIgnoringNaN(A);
    }

}
