/*
 * Base class for two-channel processes. A subclass's loadData supplies probe ids and two intensity
 * arrays. processSample records the ids with ProbeFilter, log2-transforms both arrays in place,
 * normalizes them together, summarizes each channel per probe id and writes both channels as
 * floats to the store. The corrector, spot filter, normalizer and scaler are injected by setters
 * and must be set before processing. getOperation exposes the normalizer, so MultiSampleProcess
 * can apply it across all stores when it requires groups.
 */
package bd.norvitia.process;

import bd.bratetix.operations.Corrector;
import bd.bratetix.operations.SpotFilter;
import bd.bratetix.operations.Summarizer;
import app.norvitia.ArrayStore;
import bd.norvitia.operations.Normalizer;
import bd.norvitia.operations.Operation;
import bd.norvitia.operations.PatternFilter;
import app.ui.InputField;
import app.util.ArrayUtils;
import app.util.Pair;
import app.util.Triple;

import java.util.Map;

public abstract class LogNormalizeProcess extends MultiSampleProcess {

    protected Corrector backgroundCorrector;
    protected SpotFilter intensityNormalizer;
    /**
     * Unlike the other collaborators, the pattern filter is created here, so subclasses can use it
     * without a setter.
     */
    protected PatternFilter smoother = new PatternFilter();
    protected Normalizer normalizer;
    protected Summarizer scaler;

    public void setNormalizer(Normalizer f) {
        this.normalizer = f;
    }

    @Override
    protected Operation getOperation() {
        return normalizer;
    }

    public void setBackgroundCorrector(Corrector backgroundCorrector) {
        this.backgroundCorrector = backgroundCorrector;
    }

    public void setIntensityNormalizer(SpotFilter intensityNormalizer) {
        this.intensityNormalizer = intensityNormalizer;
    }

    public void setScaler(Summarizer k) {
        scaler = k;
    }

    /**
     * log2(x) is computed as ln(x) / ln(2), with ln(2) computed once.
     */
    private static final double LN_2 = Math.log(2);

    /**
     * Overwrites each value in place, e.g. 8 becomes 3 and 1 becomes 0; by Math.log, 0 gives
     * negative infinity and a negative value gives NaN.
     */
    private void log2Transform(double[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] = Math.log(data[i]) / LN_2;
        }
    }

    @Override
    protected void processSample(Map<String, String> params, ArrayStore s, InputField x) {

        // Read probe ids and both intensity channels
        Triple<String[], double[], double[]> data = loadData(s, params);
        recordSamples(s.getManufacturerArrayType(), data.first);

        double[] primary = data.second;
        double[] ratio = data.third;

        // Log2-transform both channels, then normalize
        log2Transform(primary);
        log2Transform(ratio);
        // The normalizer sees ids and both channels together and returns replacement arrays for
        // both.
        Pair<double[], double[]> normalized = normalizer.normalize(data.first, primary, ratio);
        primary = normalized.first;
        ratio = normalized.second;

        // Summarize each channel per probe id
        Pair<String[], double[]> scaledPrimary = scaler.summarize(data.first, primary);
        Pair<String[], double[]> scaledRatio = scaler.summarize(data.first, ratio);

        // Write back results
        s.writeProbeValues(scaledPrimary.first, ArrayUtils.toFloats(scaledPrimary.second),
                ArrayUtils.toFloats(scaledRatio.second));
    }


    /**
     * Load intensities. Any background correction and spot filtering happens here.
     *
     * @param s          descriptor for the array
     * @param parameters array descriptor metadata
     * @return arrays of probe ids, primary intensities, and ratio/secondary intensities
     */
    protected abstract Triple<String[], double[], double[]> loadData(ArrayStore s, Map<String, String> parameters);
}
