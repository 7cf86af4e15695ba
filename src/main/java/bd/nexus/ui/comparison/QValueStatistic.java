/*
 * Wraps another ComparisonData, passes its values through unchanged as first values and adds
 * Benjamini–Hochberg corrected values as second values. The correction happens once, in the
 * constructor, filter by filter. Within a filter, all assemblies' arrays are joined into one
 * array, corrected together and split back into per-assembly arrays.
 */
package bd.nexus.ui.comparison;

import app.math.MathUtil;

import java.util.HashMap;
import java.util.Map;

public class QValueStatistic implements ComparisonData{
    private String baseName;
    private Map<String, Map<String, double[]>> correctedValues;
    private ProfileComparison profile;
    private ComparisonData source;

    public QValueStatistic(ComparisonData source) {
        this.profile = source.getProfile();
        this.baseName = source.baseName();
        this.source = source;
        correctedValues = new HashMap<String, Map<String, double[]>>();

        for(String filter : this.source.getFirstValues().keySet()) {
            correctedValues.put(filter, //correct each filter independently
                    correctValues(this.source.getFirstValues().get(filter)));
        }
    }
    private static Map<String, double[]> correctValues(Map<String, double[]> firstValues) {
        // With arrays of length 3 and 2, values has length 5 and the offsets are 0 and 3.
        double[] values = new double[totalLength(firstValues)];
        //index in 'values' where values for a given series starts
        int index = 0;
        // Offsets are recorded by key, so the split-back loop does not depend on the map yielding
        // keys in the same order twice.
        Map<String, Integer> indexMap = new HashMap<String, Integer>();
        for(String seriesKey : firstValues.keySet()) {
            indexMap.put(seriesKey, index);
            double[] seriesValues = firstValues.get(seriesKey);
            System.arraycopy(seriesValues, 0, values, index, seriesValues.length);
            index += seriesValues.length;
        }
        // All series in the filter are corrected as one family, so one assembly's q-values depend
        // on the p-values of the others.
        double[] qValues = MathUtil.benjaminiHochberg(values);
        Map<String, double[]> toRet = new HashMap<String, double[]>();
        for(String seriesKey : firstValues.keySet()) {
            int seriesIndex = indexMap.get(seriesKey);
            // Each corrected array has the same length and position order as its source array.
            double[] seriesNudges = new double[firstValues.get(seriesKey).length];
            System.arraycopy(qValues, seriesIndex, seriesNudges, 0, seriesNudges.length);
            toRet.put(seriesKey, seriesNudges);
        }
        return toRet;
    }

    private static int totalLength(Map<String, double[]> firstValues){
        int totalLength = 0;
        for(double[] arr : firstValues.values()) {
            totalLength += arr.length;
        }
        return totalLength;
    }

    @Override
    public boolean hasSeqVariantData() {
        return true;
    }

    @Override
    public String getFirstName() {
        return "Q-Bound";
    }

    @Override
    public String baseName() {
        // Wrapping a source whose baseName is "Hypergeometric" gives "Hypergeometric with
        // Benjamini Hochberg FDR Correction".
        return baseName + " with Benjamini Hochberg FDR Correction";
    }
    @Override
    public ProfileComparison getProfile() {
        return profile;
    }

    @Override
    public Map<String, Map<String, double[]>> getFirstValues() {
        // The source's own map is returned, not a copy, so the uncorrected values appear here
        // unchanged.
        return source.getFirstValues();
    }

    @Override
    public Map<String, Map<String, double[]>> getSecondValues() {
        return correctedValues;
    }
}
