// Stands in for the Affymetrix Fusion/Calvin file SDK: marker A/B signals of a multi-data CHP file.
package affymetrix.calvin.data;

import affymetrix.calvin.parameter.ParameterNameValue;
import affymetrix.calvin.utils.UInt;

import java.util.List;

/**
 * A marker's index into the copy-number probe sets, and its signal metric columns.
 */
public class MarkerABSignals {

    private final UInt index;
    private final List<ParameterNameValue> metrics;

    public MarkerABSignals(UInt index, List<ParameterNameValue> metrics) {
        this.index = index;
        this.metrics = metrics;
    }

    public UInt getIndex() {
        return index;
    }

    public List<ParameterNameValue> getMetrics() {
        return metrics;
    }
}
