package stats.regression;

import static org.junit.Assert.assertTrue;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import org.junit.Test;

public class LinearModelTest {

    @Test
    public void cachedSolutionMatchesTheDirectOne() {
        DoubleMatrix2D design = new DenseDoubleMatrix2D(new double[][]{
                {1, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 5}});
        double[] observed = {0.9, 3.2, 4.8, 7.1, 11.0};
        DiagnosticResult direct = FitSolver.solveLinear(design, design, new DenseDoubleMatrix1D(observed));
        LinearModel model = new LinearModel(design, design);
        assertTrue(model.evaluate(new DenseDoubleMatrix1D(observed)).matches(direct));
        // the same model serves further observations
        double[] other = {1, 1, 1, 1, 2};
        assertTrue(model.evaluate(new DenseDoubleMatrix1D(other))
                .matches(FitSolver.solveLinear(design, design, new DenseDoubleMatrix1D(other))));
    }
}
