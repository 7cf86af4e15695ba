// Stands in for the Affymetrix Fusion/Calvin file SDK: a copy-number result of a multi-data CHP file.
package affymetrix.calvin.data;

import affymetrix.calvin.parameter.ParameterNameValue;

import java.util.List;

/**
 * One probe set's chromosome, position and metric columns.
 */
public class ProbeSetMultiDataCopyNumberData {

    private final String name;
    private final byte chr;
    private final int position;
    private final List<ParameterNameValue> metrics;

    public ProbeSetMultiDataCopyNumberData(String name, byte chr, int position, List<ParameterNameValue> metrics) {
        this.name = name;
        this.chr = chr;
        this.position = position;
        this.metrics = metrics;
    }

    /**
     * Chromosome codes 24, 25 and 26 stand for X, Y and MT; the others are their numbers.
     */
    public static String chromosomeToString(byte chr) {
        int code = chr & 0xff;
        switch (code) {
        case 24:
            return "X";
        case 25:
            return "Y";
        case 26:
            return "MT";
        default:
            return Integer.toString(code);
        }
    }

    public String getName() {
        return name;
    }

    public byte getChr() {
        return chr;
    }

    public int getPosition() {
        return position;
    }

    public List<ParameterNameValue> getMetrics() {
        return metrics;
    }
}
