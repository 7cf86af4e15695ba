// Stands in for the Affymetrix Fusion/Calvin file SDK: a segment of a multi-data CHP file.
package affymetrix.calvin.data;

import affymetrix.calvin.parameter.ParameterNameValue;
import affymetrix.calvin.utils.UByte;
import affymetrix.calvin.utils.UInt;

import java.util.List;

/**
 * A chromosome segment: its chromosome, start and stop positions and metric columns.
 */
public class ChromosomeSegmentData {

    /**
     * Unlike the SDK class, this stub keeps no segment ID, marker count or mean marker distance.
     */
    private final UByte chr;
    private final UInt startPosition;
    private final UInt stopPosition;
    private final List<ParameterNameValue> metrics;

    public ChromosomeSegmentData(UByte chr, UInt startPosition, UInt stopPosition, List<ParameterNameValue> metrics) {
        this.chr = chr;
        this.startPosition = startPosition;
        this.stopPosition = stopPosition;
        this.metrics = metrics;
    }

    public UByte getChr() {
        return chr;
    }

    public UInt getStartPosition() {
        return startPosition;
    }

    public UInt getStopPosition() {
        return stopPosition;
    }

    public List<ParameterNameValue> getMetrics() {
        return metrics;
    }
}
