// Stands in for the Affymetrix Fusion/Calvin file SDK: a genotype result of a multi-data CHP file.
package affymetrix.calvin.data;

import affymetrix.calvin.parameter.ParameterNameValue;

import java.util.List;

/**
 * One probe set's genotype call and the metric columns after its call and confidence.
 */
public class ProbeSetMultiDataGenotypeData {

    private final String name;
    private final byte call;
    private final List<ParameterNameValue> metrics;

    public ProbeSetMultiDataGenotypeData(String name, byte call, List<ParameterNameValue> metrics) {
        this.name = name;
        this.call = call;
        this.metrics = metrics;
    }

    public String getName() {
        return name;
    }

    public byte getCall() {
        return call;
    }

    public List<ParameterNameValue> getMetrics() {
        return metrics;
    }
}
