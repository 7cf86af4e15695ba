/*
 * Fits a polynomial in each reference bin group's weights and span to the per-bin ratios, then
 * replaces each usable ratio with its residual. correct() makes two passes over the same reference
 * chromosome entries. The first pass builds one sample per bin with a non-NaN ratio and feeds the
 * samples to the solver. The second pass subtracts the fitted intercept, linear and squared terms
 * from each ratio in place. The ratio arrays belong to the caller and must be indexed like the
 * reference bin groups of the same chromosome.
 */
package bd.nexus.mdbam;

import app.math.SeriesSummarizer;
import app.util.AppException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class QuadraticCorrector {
    private final int degree;
    private final ReferenceBinGroups reference;
    /**
     * Ratios are rewritten in place: fitted bins get residuals, and bins whose weights contain NaN
     * get NaN.
     */
    private final HashMap<String, double[]> ratiosByChrom;
    private final SeriesSummarizer solver;

    QuadraticCorrector(int degree, ReferenceBinGroups reference, HashMap<String, double[]> ratiosByChrom) {
        this.degree = degree;
        this.reference = reference;
        this.ratiosByChrom = ratiosByChrom;
        // The solver gets one more column than degree because the group span is appended as the
        // final feature.
        solver = new SeriesSummarizer(degree + 1);
    }

    private static boolean hasNaN(double... values) {
        boolean result = false;
        for (double value : values) {
            // NaN is the only value that is not equal to itself
            if (value != value) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the percentage of non-NaN ratios dropped because of NaN weights; for example, 3
     * dropped of 200 gives 1.5, and no samples gives 0.
     */
    double correct() {
        final ArrayList<Sample> sampleList = new ArrayList<>();
        int numSamples = 0;
        int numDropped = 0;
        for (Map.Entry<String, ArrayList<BinStats>> chrEntry : reference.chromEntries()) {
            final String chr = chrEntry.getKey();
            final ArrayList<BinStats> binGroups = chrEntry.getValue();
            final double[] chrRatios = ratiosByChrom.get(chr);
            sampleList.clear();
            sampleList.ensureCapacity(chrRatios.length);

            for (int i = 0; i < chrRatios.length; i++) {
                final double target = chrRatios[i];
                if (Double.isNaN(target)) {
                    continue;
                }
                final BinStats bg = binGroups.get(i);
                final double[] features = bg.getWeights();
                numSamples++;
                if (hasNaN(features)) {
                    numDropped++;
                    // Marking the ratio NaN makes the second pass skip this bin, so it gets no
                    // correction.
                    chrRatios[i] = Double.NaN;
                    continue;
                }
                // Prepare for linear-quadratic (polynomial-2) correction; the last feature is the bin-group span
                final double[] sample = Arrays.copyOf(features, degree + 1);
                sample[degree] = bg.getLastEnd() - bg.getFirstStart() + 1;
                sampleList.add(new Sample(sample, target));
            }
            // Add the samples of each chromosome in sorted order
            Collections.sort(sampleList);
            for (Sample smp : sampleList) {
                solver.addSample(smp.features, smp.target);
            }
        }
        double[][] soln;
        try {
            soln = solver.summarize();
        } catch (IllegalArgumentException e) {
            throw new AppException("Couldn't perform quadratic correction because the equations could not be solved uniquely.\nThis may be caused by two columns that are the same for all rows or a column that has the same value for all rows.");
        }
        // The code reads row 0 as the intercept, row 1 as the linear coefficients and row 2 as the
        // squared coefficients, each indexed by feature with the span last.
        final double p0 = soln[0][0];
        final double[] p1 = soln[1];
        final double[] p2 = soln[2];

        for (Map.Entry<String, ArrayList<BinStats>> chrEntry : reference.chromEntries()) {
            final String chr = chrEntry.getKey();
            final ArrayList<BinStats> binGroups = chrEntry.getValue();
            final double[] chrRatios = ratiosByChrom.get(chr);

            for (int i = 0; i < chrRatios.length; i++) {
                final double target = chrRatios[i];
                if (Double.isNaN(target)) {
                    continue;
                }
                final BinStats bg = binGroups.get(i);
                final double[] features = bg.getWeights();
                final double length = bg.getLastEnd() - bg.getFirstStart() + 1;

                // Example with degree 1, p0 0.1, p1 {0.2, 0.001}, p2 {0.05, 0}, weight 2, span
                // 1000 and ratio 1.0: 1.0 - 0.1 - (0.4 + 0.2) - (1.0 + 0) gives -0.7.
                double predictor = target - p0;
                for (int j = 0; j < degree; j++) {
                    final double val = features[j];
                    predictor -= p1[j] * val + p2[j] * val * val;
                }
                predictor -= p1[degree] * length + p2[degree] * length * length;

                chrRatios[i] = predictor;
            }
        }
        return numSamples == 0 ? 0d : (100d * numDropped) / numSamples;
    }


    /**
     * Orders samples by target, then feature by feature, so within a chromosome the order in which
     * samples reach the solver depends only on their values, not on bin position.
     */
    private static class Sample implements Comparable<Sample> {
        private final double[] features;
        private final double target;

        private Sample(double[] features, double target) {
            this.features = features;
            this.target = target;
        }

        @Override
        public int compareTo(Sample o) {
            int c = Double.compare(target, o.target);
            for (int i = 0; i < features.length && c == 0; i++) {
                c = Double.compare(features[i], o.features[i]);
            }
            return c;
        }
    }
}
