/*
 * Estimates every sample's level for a probe row by regression over the channels of arrays whose
 * value is present. evaluate finds the arrays with a non-finite combined mean and looks up or
 * builds a SubsetModel for that missing set. The model trains on the remaining channels, builds a
 * response vector from the row, and maps its estimates back to sample positions plus offset. The
 * shared nuisance design has per-array indicators for two-channel arrays, an optional dye sign
 * column, and effect-coded correction factors. Subclasses supply the fitting.
 */
package bd.norvitia.analysis.arraystosamples;

import app.math.MatrixUtils;
import app.norvitia.ArrayStore;
import app.norvitia.ChannelRef;
import norvitia.analysis.ProbeRow;
import app.norvitia.model.Sample;
import app.norvitia.settings.DyeCorrectionSettings;
import app.util.CollectionUtils;
import app.util.MapUtils;
import app.util.MemoCache;
import app.util.Numbers;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class RegressionEvaluator extends SampleEvaluator {

    /**
     * Keyed by the set of missing array indexes, so rows with the same missing pattern reuse one
     * fitted model.
     */
    private MemoCache<Set<Integer>, SubsetModel> modelCache = new MemoCache<Set<Integer>, SubsetModel>(500) {
        @Override
        public SubsetModel compute(Set<Integer> missing) {
            return createModel(missing);
        }
    };
    protected DyeCorrectionSettings settings;
    protected double offset;
    
    public RegressionEvaluator(List<ArrayStore> samples, List<Sample> attributes, double offset, DyeCorrectionSettings settings) {
        super(samples, attributes);
        this.settings = settings;
        this.offset = offset;
    }

    @Override
    public double[] evaluate(ProbeRow caredEl) {
        // The indexes refer to positions in the array list, the same positions trainingSamples
        // skips.
        Set<Integer> missing = missingIndexes(caredEl);
        return modelCache.get(missing).predict(caredEl);
    }

    protected abstract SubsetModel createModel(Set<Integer> subsetIdx);

    protected abstract class SubsetModel {

        /**
         * Shadows the outer array list: inside the model, samples means the training channels.
         */
        protected List<ChannelRef> samples;
        protected int[] columns;

        SubsetModel(Set<Integer> missing) {
            // This must run before matchingColumns, which reads the channel list.
            samples = trainingSamples(missing);
            columns = matchingColumns();
        }

        protected DoubleMatrix2D designMatrix() {
            return selectColumns(attributeMatrix(samples));
        }

        private DoubleMatrix2D selectColumns(DoubleMatrix2D x) {
            DoubleMatrix2D sub = new DenseDoubleMatrix2D(x.rows(), columns.length);
            for (int i = 0; i < columns.length; i++)
                for (int r = 0; r < x.rows(); r++)
                    sub.set(r, i, x.get(r, columns[i]));
            return sub;
        }

        private int[] matchingColumns() {
            Set<Sample> need = new HashSet<Sample>();
            for (ChannelRef ref : samples)
                need.add(ref.getSample());
            List<Integer> list = new ArrayList<Integer>(need.size());
            // Scans attributes in order, so the columns come out ascending.
            for (int i = 0; i < attributes.size(); i++)
                if (need.contains(attributes.get(i)))
                    list.add(i);
            return CollectionUtils.toInts(list);
        }

        double[] predict(ProbeRow caredEl) {
            double[] out = new double[attributes.size()];
            Arrays.fill(out, Double.NaN);
            // Response entries follow the training channel order, matching the design matrix rows.
            double[] estimate = predictFromResponse(responseVector(samples, caredEl));
            if (estimate == null)
                return out;
            for (int i = 0; i < columns.length; i++)
                out[columns[i]] = estimate[i] + offset;
            return out;
        }

        protected abstract double[] predictFromResponse(DoubleMatrix1D y);

    }

    protected DoubleMatrix2D designMatrix(List<ChannelRef> samples) {
        List<DoubleMatrix2D> blocks = designMatrixParts(samples);
        if (blocks.size() == 0)
            return new DenseDoubleMatrix2D(samples.size(), 0);
        return MatrixUtils.concatColumns(blocks);
    }

    protected List<DoubleMatrix2D> designMatrixParts(List<ChannelRef> samples) {
        List<DoubleMatrix2D> blocks = new ArrayList<DoubleMatrix2D>();
        blocks.add(indicatorColumns(samples));
        if (settings.isDyeEffect()) {
            blocks.add(numericColumn(samples));
        }
        for (String col : settings.getCorrectionFactors())
            blocks.add(categoricalColumns(samples, col));

        return blocks;
    }

    private DoubleMatrix2D categoricalColumns(List<ChannelRef> samples, String col) {
        Set<String> values = new HashSet<String>();
        // this.samples is the outer array list, so factor levels come from every array, not only
        // the training ones.
        for (ArrayStore g : this.samples)
            values.add(g.getSettings().get(col));
        Map<String, Integer> valueIdx = MapUtils.listToIndexMap(new ArrayList<String>(values));
        // Effect coding: k levels give k − 1 columns, and a single level gives an empty matrix.
        // With levels A, B, C at indexes 0, 1, 2, A → (1, 0), B → (0, 1) and C → (−1, −1). Which
        // level is last depends on HashSet order.
        DoubleMatrix2D out = new DenseDoubleMatrix2D(samples.size(), valueIdx.size() - 1);
        if (valueIdx.size() == 1)
            return out;
        for (int i = 0; i < samples.size(); i++) {
            int idx = valueIdx.get(samples.get(i).getSource().getSettings().get(col));
            if (idx + 1 == valueIdx.size()) { // last level is coded as -1 in every column
                for (int j = 0; j < out.columns(); j++)
                    out.set(i, j, -1);
            } else {
                out.set(i, idx, 1);
            }

        }
        return out;
    }

    private DoubleMatrix2D numericColumn(List<ChannelRef> samples) {
        boolean anyDye2 = false;
        DoubleMatrix2D out = new DenseDoubleMatrix2D(samples.size(), 1);
        for (int i = 0; i < samples.size(); i++) {
            // The column is kept only if some channel is a second channel; otherwise there would
            // be no dye contrast to fit, and a zero-column block is returned.
            out.set(i, 0, samples.get(i).getSign());
            if (samples.get(i).isSecondChannel())
                anyDye2 = true;
        }
        if (anyDye2)
            return out;
        return new DenseDoubleMatrix2D(samples.size(), 0);
    }

    private DoubleMatrix2D indicatorColumns(List<ChannelRef> samples) {
        Map<ArrayStore, Integer> indexes = new HashMap<ArrayStore, Integer>();
        for (ChannelRef c : samples) {
            // Only two-channel arrays get an indicator, numbered in order of first appearance;
            // rows from single-channel arrays stay all zero.
            if (indexes.get(c.getSource()) == null && c.getSource().hasChannel2())
                indexes.put(c.getSource(), indexes.size());
        }
        DoubleMatrix2D x = new DenseDoubleMatrix2D(samples.size(), indexes.size());
        for (int i = 0; i < samples.size(); i++) {
            Integer idx = indexes.get(samples.get(i).getSource());
            if (idx != null)
                x.set(i, idx, 1);
        }
        return x;
    }

    protected DoubleMatrix2D attributeMatrix(List<ChannelRef> samples) {
        // Each channel row gets a single 1 at its sample's attribute position.
        DoubleMatrix2D x = new DenseDoubleMatrix2D(samples.size(), attributes.size());
        for (int i = 0; i < samples.size(); i++) {
            ChannelRef ref = samples.get(i);
            x.set(i, attributeIndex.get(ref.getSample()), 1);
        }
        return x;
    }

    protected DoubleMatrix2D interceptColumn(List<ChannelRef> samples) {
        DoubleMatrix2D x = new DenseDoubleMatrix2D(samples.size(), 1);
        for (int i = 0; i < samples.size(); i++)
            x.set(i, 0, 1);
        return x;
    }

    private List<ChannelRef> trainingSamples(Set<Integer> missing) {
        List<ChannelRef> out = new ArrayList<ChannelRef>();
        for (int i = 0; i < samples.size(); i++) {
            if (!missing.contains(i)) {
                ArrayStore g = samples.get(i);
                // Channel 1 is always added and channel 2 only when present, so a two-channel
                // array contributes two rows.
                out.add(g.getChannel1());
                if (g.hasChannel2())
                    out.add(g.getChannel2());
            }
        }
        return out;
    }

    private DoubleMatrix1D responseVector(List<ChannelRef> samples, ProbeRow caredEl) {
        DoubleMatrix1D y = new DenseDoubleMatrix1D(samples.size());
        for (int i = 0; i < y.size(); i++)
            y.set(i, valueFor(samples.get(i), caredEl));
        return y;
    }

    private double valueFor(ChannelRef ref, ProbeRow caredEl) {
        return ref.valueFor(caredEl.getElement(sampleIndex.get(ref.getSource())));
    }

    protected Set<Integer> missingIndexes(ProbeRow caredEl) {
        Set<Integer> missing = new HashSet<Integer>();
        for (int i = 0; i < samples.size(); i++)
            if (!Numbers.isFinite(caredEl.getElement(i).getCombinedMean()))
                missing.add(i);
        return missing;
    }

}
