/*
 * Fits a shrinkage regression for each set of present arrays and turns the fit into per-sample
 * estimates. The design puts an intercept column beside the subset's sample indicator columns
 * followed by the shared nuisance blocks. Each sample's estimate is its coefficient plus the
 * fitted intercept.
 */
package bd.norvitia.analysis.arraystosamples;

import app.math.MatrixUtils;
import stats.math.regression.ShrinkageRegression;
import app.norvitia.ArrayStore;
import app.norvitia.model.Sample;
import app.norvitia.settings.DyeCorrectionSettings;
import app.util.Pair;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;

import java.util.List;
import java.util.Set;

public class LinearRegressionEvaluator extends RegressionEvaluator {

    public LinearRegressionEvaluator(List<ArrayStore> samples, List<Sample> attributes, double offset, DyeCorrectionSettings settings) {
        super(samples, attributes, offset, settings);
    }

    @Override
    protected SubsetModel createModel(Set<Integer> subsetIdx) {
        return new LinearSubsetModel(subsetIdx);
    }

    protected class LinearSubsetModel extends SubsetModel {

        ShrinkageRegression regression;

        LinearSubsetModel(Set<Integer> subsetIdx) {
            super(subsetIdx);
            // With no sample columns (for example every array missing), no regression is built,
            // and predictFromResponse returns null so predict yields all NaN.
            if (columns.length == 0) {
                regression = null;
            } else {
                DoubleMatrix2D intercept = LinearRegressionEvaluator.this.interceptColumn(samples);
                DoubleMatrix2D otherBlocks = LinearRegressionEvaluator.this.designMatrix(samples);
                // Sample columns come first in the concatenation, so the first columns.length
                // coefficients line up with columns.
                regression = new ShrinkageRegression(intercept, MatrixUtils
                        .concatColumns(designMatrix(), otherBlocks), 0.1);
            }
        }

        @Override
        protected double[] predictFromResponse(DoubleMatrix1D y) {
            if (regression == null)
                return null;
            Pair<DoubleMatrix1D, DoubleMatrix1D> regFit = regression.estimate(y);
            double intercept = regFit.first.get(0);
            // This holds coefficients for the nuisance blocks too, but predict reads only the
            // first columns.length entries.
            double[] out = regFit.second.toArray();
            for (int i = 0; i < out.length; i++)
                out[i] = out[i] + intercept;
            return out;
        }

    }

}
