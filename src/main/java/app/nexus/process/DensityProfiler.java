/*
 * Smooths per-chromosome lists of values by decoding them with a Viterbi segmenter and replacing
 * each decoded run with its median, and separately estimates a zero-mean Gaussian mixture kernel
 * from differences between consecutive values. computeDensities asks the SegmentCaller for the
 * chromosome's points; loadCurve turns those points into bin edges and one kernel-based basis
 * function per bin, then builds a DensityCurve and caches it. The kernel pair holds mixture
 * weights first and variances second. estimateDensity produces that same layout: a histogram of
 * differences, two-component EM, then fitMixture's reshaping into one or two components.
 */
package app.nexus.process;

import genome.valregs.GenomicRange;
import bd.cgh.segment.SegmentPrior;
import bd.cgh.segment.ThresholdCurves;
import bd.cgh.segment.ViterbiSegmenter;
import app.math.MixtureFunction;
import app.math.Gaussian;
import app.math.UnivariateFunction;
import app.util.ArrayUtils;
import app.util.DoubleList;
import app.util.Numbers;
import app.util.Pair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DensityProfiler {

    private final SegmentCaller source;

    /**
     * Kernel as (weights, variances); its first variance also sets the sigma used to shape every
     * basis function.
     */
    Pair<double[], double[]> kernel;

    /**
     * Keyed by the chromosome's point values rather than its name, so chromosomes with equal
     * points share one curve, as far as DoubleList equality allows.
     */
    private Map<List<Double>, DensityCurve> cache;

    /**
     * Scales the sigma handed to SegmentPrior in each new DensityCurve.
     */
    private double bandwidth;

    public DensityProfiler(SegmentCaller source, Pair<double[], double[]> kernel, double bandwidth) {
        this.source = source;
        this.kernel = kernel;
        this.bandwidth = bandwidth;

        cache = new HashMap<>();
    }

    /**
     * Returns an empty array when values is empty or the source has no points for the chromosome;
     * otherwise returns one smoothed value per input value.
     */
    public double[] computeDensities(int chromosomeIndex, List<Double> values) {

        if (values.size() > 0) {

            DensityCurve curve = loadCurve(GenomicRange.nameOfChromosome(chromosomeIndex));

            if (curve == null) {
                return new double[0];
            } else {
                return curve.smooth(values);
            }
        } else {
            return new double[0];
        }
    }

    private DensityCurve loadCurve(String chromosomeName) {
        // Null and zero-length results both mean there is no curve for this chromosome.
        double[] points = source.readValues(chromosomeName);

        if (points == null || points.length == 0) {
            return null;
        } else {
            DensityCurve curve;
            DoubleList key = new DoubleList(points);

            curve = cache.get(key);

            if (curve == null) {
                // Yields points.length + 1 edges, which matches the points.length + 1 basis
                // functions built next.
                double[] boundaries = computeBinEdges(points);

                List<UnivariateFunction> basisFunctions =
                    buildBasisFunctions(kernel, points, 1.0E-4,
                        kernel.second[0]);

                curve = new DensityCurve(boundaries, bandwidth, basisFunctions);

                cache.put(key, curve);
            }

            return curve;
        }
    }

    // Midpoints between neighbouring points, extended by half a step at both ends.
    private static double[] computeBinEdges(double[] points) {
        if (points.length == 1) {
            return new double[]{points[0] - 1.0, points[0] + 1.0};
        } else {
            double[] bins = new double[points.length + 1];

            bins[0] = (3.0 * points[0] - points[1]) / 2.0;

            for (int i = 1; i < points.length; i++) {
                bins[i] = (points[i] + points[i - 1]) / 2.0;
            }

            bins[points.length] = (3.0 * points[points.length - 1] - points[points.length - 2]) / 2.0;

            return bins;
        }
    }

    private static UnivariateFunction toMixture(Pair<double[], double[]> kernel) {
        double[] p = kernel.first;
        double[] x = kernel.second;

        // Builds one zero-mean Gaussian per weight. The variance array must be at least as long as
        // the weight array.
        UnivariateFunction[] functions = new UnivariateFunction[p.length];

        for (int i = 0; i < p.length; i++) {
            functions[i] = new Gaussian(0, x[i]);
        }

        return new MixtureFunction(p, functions);
    }

    /**
     * Each basis function is weighted 1 - epsilon on a plateau over its interval between
     * neighbouring points and epsilon on a constant. The first and last intervals are open towards
     * infinity.
     */
    private static List<UnivariateFunction> buildBasisFunctions(
            Pair<double[], double[]> kernel, double[] points, double epsilon, double variance) {

        UnivariateFunction mixture = toMixture(kernel);
        UnivariateFunction[] basisFunctions = new UnivariateFunction[points.length + 1];
        double[] weights = {1.0 - epsilon, epsilon};
        double sigma = Math.sqrt(variance);
        // The constant is 1 / width, spread over the full span of the points plus one sigma at
        // each end.
        double width = points[points.length - 1] - points[0] + 2.0 * sigma;
        ConstantFunction constant = new ConstantFunction(1.0 / width);

        basisFunctions[0] =
            new MixtureFunction(weights, basisFunction(mixture, Double.NEGATIVE_INFINITY, points[0], sigma), constant);

        for (int i = 1; i < points.length; i++) {
            basisFunctions[i] =
                new MixtureFunction(weights, basisFunction(mixture, points[i - 1], points[i], sigma), constant);
        }

        basisFunctions[basisFunctions.length - 1] =
            new MixtureFunction(weights, basisFunction(mixture, points[points.length - 1], Double.POSITIVE_INFINITY,
                sigma), constant);

        return Arrays.asList(basisFunctions);
    }

    /**
     * The parameter named variance receives a sigma. The plateau is shrunk by it at both ends.
     * Example: with sigma 2, the interval 0..10 gives a plateau over 2..8, while 0..3 has
     * half-width 1.5 < 2 and collapses to the midpoint 1.5. For infinite ends, the half-width is
     * infinite, so the plateau stays open on that side.
     */
    private static UnivariateFunction basisFunction(UnivariateFunction g, double beginX, double endX, double variance) {
        double mid = (beginX + endX) / 2.0;

        if (((endX - beginX) / 2.0 - variance) < 0.0) {
            return new PlateauFunction(g, mid, mid);
        } else {
            return new PlateauFunction(g, beginX + variance, endX - variance);
        }
    }

    public static Pair<double[], double[]> estimateDensity(List<List<Double>> values, int resolution) {
        // The histogram spans differences from -interval to +interval, with resolution bins per
        // unit.
        int interval = 10;

        double[] histogram = buildHistogram(values, interval, resolution);
        Pair<double[], double[]> mixture = fitMixture(histogram, resolution);

        return mixture;
    }

    public static Pair<double[], double[]> fitMixture(double[] histogram, int resolution) {

        Pair<double[], double[]> mixture = initialMixture(histogram, resolution);
        double sd;
        double e;
        double enull;
        // Takes the heavier component. sd is the square root of its weight, e is half its
        // variance, and enull is the other component's variance.
        if (mixture.first[0] >= mixture.first[1]) {
            sd = Math.sqrt(mixture.first[0]);
            e = mixture.second[0] / 2.0;
            enull = mixture.second[1];
        } else {
            sd = Math.sqrt(mixture.first[1]);
            e = mixture.second[1] / 2.0;
            enull = mixture.second[0];
        }

        // Example: weights 0.64/0.36 with variances 0.02/0.5 give sd 0.8, e 0.01 and alternative
        // 0.45 - 0.008 = 0.442. That exceeds e, so the result is weights {0.8, 0.2} with variances
        // {0.01, 0.442}.
        double alternative = (enull * (1.0 + sd)) / 2.0 - sd * e;
        if (alternative > e) {
            mixture = Pair.of(new double[]{sd, 1.0 - sd}, new double[]{e, alternative});
        } else {
            // Falls back to one component whose variance is the weight-averaged variance of the
            // two.
            double variance = mixture.first[0] * mixture.second[0] + mixture.first[1] * mixture.second[1];
            mixture = Pair.of(new double[]{1.0}, new double[]{variance});
        }

        return mixture;
    }

    /**
     * Fits a mixture using EM
     */
    private static Pair<double[], double[]> initialMixture(double[] histogram, int resolution) {
        double intervalSize = 1.0 / resolution;
        double var = 0;

        for (int i = 0; i < histogram.length; i++) {
            // Bin centre, in value units. The histogram length is always even, so the centres are
            // symmetric about zero. Example: with resolution 10 and 200 bins, bin 102 has centre
            // 0.25.
            double v = intervalSize * (i - histogram.length / 2 + 0.5);
            var += histogram[i] * (v * v);
        }

        double[] alpha = new double[]{0.9, 0.1};
        // Starts from a narrow, dominant component and a wide, rare one, both scaled by the
        // histogram's second moment about zero.
        double[] sigma = new double[]{0.9 * var, 3.0 * var};

        return runEm(histogram, intervalSize, alpha, sigma);
    }

    private static final int ITERATIONS = 300;

    private static Pair<double[], double[]> runEm(double[] histogram, double intervalSize, double[] initialWeights,
                                                  double[] initialSigma) {
        // Cloned so the caller's starting arrays are left unchanged while EM updates them in
        // place.
        double[] weights = initialWeights.clone();
        double[] sigma = initialSigma.clone();

        // Reused on every iteration, because eStep overwrites every entry.
        double[][] responsibilities = new double[weights.length][histogram.length];

        for (int i = 0; i < ITERATIONS; i++) {
            eStep(weights, sigma, intervalSize, histogram, responsibilities);
            mStep(responsibilities, intervalSize, histogram, weights, sigma);
        }

        return Pair.of(weights, sigma);
    }

    private static void mStep(double[][] responsibilities, double intervalSize, double[] histogram,
                              double[] weights, double[] sigma) {
        // The means are fixed at zero, so only weights and variances are re-estimated. The
        // histogram sums to one and each bin's responsibilities sum to one, so the new weights
        // also sum to one.
        for (int k = 0; k < weights.length; k++) {
            double var = 0.0;
            double sum = 0.0;

            for (int j = 0; j < histogram.length; j++) {
                double v = intervalSize * (j - histogram.length / 2 + 0.5);
                double z = histogram[j] * responsibilities[k][j];

                var += z * v * v;
                sum += z;
            }

            weights[k] = sum;
            sigma[k] = var / sum;
        }
    }

    private static void eStep(double[] weights, double[] sigma, double intervalSize,
                              double[] histogram, double[][] responsibilities) {
        for (int j = 0; j < histogram.length; j++) {
            double v = intervalSize * (j - histogram.length / 2 + 0.5);
            double sum = 0.0;

            for (int k = 0; k < weights.length; k++) {
                responsibilities[k][j] = gaussianPdf(v, sigma[k]) * weights[k];
                sum += responsibilities[k][j];
            }

            // When every density underflows to zero, the whole bin goes to the component with the
            // largest variance, which keeps the responsibilities normalised.
            if (sum == 0.0) {
                int indexMax = ArrayUtils.argMaxDouble(sigma);

                for (int i = 0; i < weights.length; i++) {
                    responsibilities[i][j] = 0.0;
                }
                responsibilities[indexMax][j] = 1.0;
            } else {
                for (int k = 0; k < weights.length; k++) {
                    responsibilities[k][j] /= sum;
                }
            }
        }
    }

    /**
     * Normal density with mean zero and the given variance, not standard deviation.
     */
    private static double gaussianPdf(double x, double variance) {
        return Math.exp(-(x * x) / (2.0 * variance)) / Math.sqrt(2.0 * Math.PI * variance);
    }

    // Normalised histogram of the differences between consecutive finite values.
    private static double[] buildHistogram(List<List<Double>> values, int interval, int resolution) {
        // Example: interval 10 and resolution 10 give 200 bins, with zero difference at index 100.
        double[] histogram = new double[2 * interval * resolution];
        double sum = 0;

        for (List<Double> vv : values) {
            int i = 0;
            // Skips leading non-finite entries to find the first reference value.
            for (; i < vv.size() && !Numbers.isFinite(vv.get(i)); i++) {
            }

            if (i < vv.size()) {
                double v = vv.get(i);

                for (i++; i < vv.size(); i++) {
                    double w = vv.get(i);

                    if (Numbers.isFinite(w)) {
                        // Bins the previous finite value minus the current one. Non-finite entries
                        // are skipped without resetting v, so a difference can span them. Example:
                        // v 1.23 and w 1.0 give floor(2.3) = 2, which lands in bin 102.
                        int j = histogram.length / 2 + (int) Math.floor((v - w) * resolution);

                        // Differences beyond ±interval are clamped into the end bins rather than
                        // dropped.
                        if (j < 0) {
                            histogram[0] += 1.0;
                        } else if (j >= histogram.length) {
                            histogram[histogram.length - 1] += 1.0;
                        } else {
                            histogram[j] += 1.0;
                        }

                        v = w;
                        sum++;
                    }
                }
            }
        }

        for (int i = 0; i < histogram.length; i++) {
            histogram[i] /= sum;
        }

        return histogram;
    }

    private static class DensityCurve {

        public final double[] values;
        public final SegmentPrior smoother;
        public final ThresholdCurves interpolator;

        DensityCurve(double[] values, double bandwidth,
                     List<UnivariateFunction> nodes) {

            this.values = values;

            // Example: bandwidth 0.5 with 5 edges gives n = 2 and sigma 2/3.
            double n = bandwidth * (this.values.length - 1);
            double sigma = n / (n + 1.0);

            smoother = new SegmentPrior(this.values, sigma);
            interpolator = new ThresholdCurves(this.values[0], this.values[this.values.length - 1], 100.0, nodes);
        }

        // Replaces each run of equal decoded states by the median of its values.
        public double[] smooth(List<Double> values2) {
            // Relies on the decoded state array having one entry per input value, since runs index
            // straight into values2.
            int[] states = smoother.decode(new SampleSource(interpolator, values2)).second;
            double[] smoothed = new double[states.length];

            for (int i = 0; i < states.length; ) {
                int j = i + 1;

                // Extends j to the end of the run of identical states starting at i.
                while (j < states.length && states[i] == states[j]) {
                    j++;
                }

                double[] v = new double[j - i];

                for (int k = 0; k < v.length; k++) {
                    v[k] = values2.get(i + k);
                }

                double median = ArrayUtils.median(v);

                for (int k = 0; k < v.length; k++) {
                    smoothed[i + k] = median;
                }

                i = j;
            }

            return smoothed;
        }
    }

    private static class SampleSource implements ViterbiSegmenter.EmissionModel {

        private final List<Double> sampleValues;
        private final ThresholdCurves interpolator;

        SampleSource(ThresholdCurves interpolator, List<Double> values) {
            this.sampleValues = values;
            this.interpolator = interpolator;
        }

        @Override
        public void emit(double[] totals, int i) {
            // Adds this sample's per-state scores from the lookup into totals, so the caller must
            // prepare totals before each call.
            double[] v = interpolator.lookup(sampleValues.get(i));

            for (int j = 0; j < totals.length; j++) {
                totals[j] += v[j];
            }
        }

        @Override
        public int length() {
            return sampleValues.size();
        }
    }

    /**
     * Supplies the epsilon-weighted constant term in every basis function.
     */
    private static class ConstantFunction implements UnivariateFunction {

        double value;

        public ConstantFunction(double value) {
            this.value = value;
        }

        @Override
        public double evaluate(double x) {
            return value;
        }
    }
}
