package app.bratetix.data;

import app.util.Pair;

/**
 * Holds a factor and its value.
 */
public class FactorValue extends Pair<String, String> implements Comparable<FactorValue> {

    /**
     * Factor and value both start as null.
     */
    public FactorValue() {
        super(null, null);
    }

    /**
     * @param factor factor name
     * @param value value of the factor
     */
    public FactorValue(String factor, String value) {
        super(factor, value);
    }

    /**
     * @return factor name
     */
    public String getFactor() {
        return first;
    }

    /**
     * @return value of the factor
     */
    public String getValue() {
        return second;
    }

    /**
     * Compares factors lexicographically, then values.
     * @param o other factor value
     * @return comparison result
     */
    @Override
    public int compareTo(FactorValue o) {
        // Needs non-null factor and value on both sides. ("a","z") sorts before ("b","a") because
        // factors are compared first.
        int factorDiff = first.compareTo(o.first);
        return factorDiff == 0 ? second.compareTo(o.second) : factorDiff;
    }
}
