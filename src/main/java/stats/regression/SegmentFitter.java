/*
 * Estimates variance parameters for a linear model whose covariance is built from column blocks
 * Zᵢ: one variance per block, then a final scale. fit starts from ordinary least squares and
 * repeats Newton steps with step halving, keeping a trial only if its log-likelihood rises. Each
 * FitResult derives a weight matrix from its parameters and fits the design by solveConstrained.
 * It evaluates likelihood, gradient and Hessian from sparse entry lists built once in the
 * constructor.
 */
package stats.regression;

import app.math.MatrixUtils;

import cern.colt.list.DoubleArrayList;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.impl.SparseDoubleMatrix2D;
import cern.colt.matrix.linalg.LUDecomposition;

import java.util.ArrayList;
import java.util.List;

public class SegmentFitter {

	final DoubleMatrix2D design;
	/**
	 * All block matrices side by side; the columns of block i occupy a contiguous range in list
	 * order.
	 */
	final DoubleMatrix2D combined;

	final List<DoubleMatrix2D> blockMatrices;
	/**
	 * Nonzero entries of each Zᵢ·Zᵢᵀ, one list per block, used for the trace terms of the gradient
	 * and Hessian.
	 */
	final List<NonZeroEntries> blocks;

	final NonZeroEntries scaledBlock;
	final NonZeroEntries baseBlock;
	/**
	 * Lower bound applied to every trial parameter, including the scale, so 1/parms in
	 * computeCovariance and the divisions by scale stay finite.
	 */
	private double minValue = 1E-4;

	public SegmentFitter(DoubleMatrix2D design, List<DoubleMatrix2D> blocks) {
		this.design = design;
		this.blockMatrices = blocks;

		this.combined = MatrixUtils.concatColumns(blockMatrices);
		this.baseBlock = new NonZeroEntries(combined);
		this.scaledBlock = new NonZeroEntries(MatrixUtils.multiply(MatrixUtils.transpose(combined), combined));
		this.blocks = new ArrayList<NonZeroEntries>();

		for (DoubleMatrix2D n : blockMatrices) {
			DoubleMatrix2D mm = MatrixUtils.multiply(n, MatrixUtils.transpose(n));
			this.blocks.add(new NonZeroEntries(mm));
		}
	}

	/**
	 * Inverts scale·(I + Z·D·Zᵀ) directly as an n × n matrix; this is the same matrix
	 * computeCovariance returns.
	 */
	private DoubleMatrix2D computeInverseTerm(DoubleMatrix1D parms) {
		double scale = parms.get(parms.size() - 1);
		DoubleMatrix2D mat = diagonalScale(parms);
		DoubleMatrix2D term = MatrixUtils.multiply(combined, MatrixUtils.multiply(mat, MatrixUtils.transpose(combined)));
		return MatrixUtils.inverse(MatrixUtils.scaleMatrix(MatrixUtils.add(MatrixUtils.identity(term.rows()), term), scale));
	}

	/**
	 * Uses the Woodbury identity: with A = ZᵀZ + D⁻¹, it returns (1/scale)(I − Z·A⁻¹·Zᵀ). That
	 * equals the inverse of scale·(I + Z·D·Zᵀ) but needs only a columns × columns inversion.
	 */
	private DoubleMatrix2D computeCovariance(DoubleMatrix1D parms) {
		double scale = parms.get(parms.size() - 1);
		DoubleMatrix2D result = new DenseDoubleMatrix2D(combined.columns(), combined.columns());

		for (int i = 0; i < scaledBlock.rowIndices.size(); i++) {
			result.set(scaledBlock.rowIndices.get(i), scaledBlock.colIndices.get(i), scaledBlock.values.get(i));
		}

		// x walks the combined columns, so blocks of 2 and 3 columns put 1/p0 at diagonal
		// positions 0–1 and 1/p1 at positions 2–4.
		int x = 0;
		for (int i = 0; i < blockMatrices.size(); i++) {
			DoubleMatrix2D mat = blockMatrices.get(i);
			for (int j = 0; j < mat.columns(); j++) {
				result.set(x, x, result.get(x, x) + 1 / parms.get(i));
				x++;
			}
		}

		DoubleMatrix2D inTerm = MatrixUtils.inverse(result);
		DoubleMatrix2D outTerm = new DenseDoubleMatrix2D(design.rows(), design.rows());

		double d = 1 / scale;
		for (int i = 0; i < outTerm.rows(); i++) {
			outTerm.set(i, i, d);
		}

		IntArrayList is = baseBlock.rowIndices;
		IntArrayList js = baseBlock.colIndices;
		DoubleArrayList vs = baseBlock.values;

		// Pairs each nonzero Z[i][j] with each nonzero Z[ii][j'] and subtracts
		// d·Z[i][j]·A⁻¹[j][j']·Z[ii][j'], building −d·Z·A⁻¹·Zᵀ without touching zero cells.
		for (int k = 0; k < is.size(); k++) {

			double m2 = -d * vs.get(k);
			int i = is.get(k);
			int j = js.get(k);

			for (int l = 0; l < is.size(); l++) {
				int ii = is.get(l);
				outTerm.set(i, ii, m2 * inTerm.get(j, js.get(l)) * vs.get(l) + outTerm.get(i, ii));
			}

		}

		return outTerm;

	}

	/**
	 * Builds D, the block variances expanded to one diagonal entry per combined column, in the
	 * same column order as computeCovariance.
	 */
	private DoubleMatrix2D diagonalScale(DoubleMatrix1D parms) {
		SparseDoubleMatrix2D mat = new SparseDoubleMatrix2D(combined.columns(), combined.columns());

		int x = 0;
		for (int i = 0; i < blockMatrices.size(); i++) {
			double d = parms.get(i);
			DoubleMatrix2D n = blockMatrices.get(i);

			for (int j = 0; j < n.columns(); j++) {
				mat.set(x, x, d);
				x++;
			}
		}

		return mat;
	}

	public FitResult fit(DoubleMatrix1D obs, int maxIter) {

		boolean didImprove = true;
		FitResult fr = new FitResult(obs);

		// Stops when maxIter is reached or when no step size improves the likelihood.
		for (int iter = 0; didImprove && iter < maxIter; iter++) {

			DoubleMatrix1D search = fr.newtonStep();

			didImprove = false;

			// Tries step sizes 1, 1/2, 1/4, … down to 2⁻²⁶ (27 tries, since 2⁻²⁷ ≈ 7.5e-9 fails
			// the test). It keeps the first trial whose likelihood is strictly higher.
			for (double stepSize = 1; stepSize > 1E-8 && !didImprove; stepSize /= 2) {
				DoubleMatrix1D stepVector = MatrixUtils.addVectors(fr.parameters, MatrixUtils.scaleVector(stepSize, search));
				// Clamping happens before the trial is built, so every accepted parameter is at
				// least minValue.
				clampMinimum(stepVector);
				FitResult trial = new FitResult(stepVector, obs);

				if (trial.logLikelihood > fr.logLikelihood) {
					System.err.println("iter " + iter + " likelihood improvement : " + (trial.logLikelihood - fr.logLikelihood));
					didImprove = true;
					fr = trial;
				}
			}
		}
		return fr;
	}

	public FitResult createResult(DoubleMatrix1D obs, DoubleMatrix1D parms, double scale) {

		// Appends scale after the block parameters, matching the layout that fit produces and
		// lastParameter reads.
		DoubleMatrix1D v = new DenseDoubleMatrix1D(parms.size() + 1);
		for (int i = 0; i < parms.size(); i++) {
			v.set(i, parms.get(i));
		}
		v.set(parms.size(), scale);

		FitResult fr = new FitResult(v, obs);

		return fr;

	}

	private void clampMinimum(DoubleMatrix1D stepVector) {
		for (int i = 0; i < stepVector.size(); i++) {
			if (stepVector.get(i) < minValue) {
				stepVector.set(i, minValue);
			}
		}

	}

	public class FitResult {

		/**
		 * parameters holds the block variances followed by the scale; weights is (scale·(I +
		 * Z·D·Zᵀ))⁻¹, or I/scale for the OLS start.
		 */
		final DoubleMatrix1D observations, parameters;
		final DoubleMatrix2D weights;
		final DoubleMatrix1D score, residual;
		public final double logLikelihood;

		FitResult(DoubleMatrix1D parms, DoubleMatrix1D observations) {
			this.observations = observations;
			this.parameters = parms;

			weights = computeCovariance(parms);
			score = MatrixUtils.solveConstrained(design, weights, observations);
			residual = MatrixUtils.subtractVector(observations, MatrixUtils.multiplyVector(design, score));

			logLikelihood = evaluateLogLikelihood(weights, residual);
		}

		FitResult(DoubleMatrix1D observations) {

			// initialize with ordinary least squares
			this.observations = observations;

			this.score = MatrixUtils.solveLeastSquares(design, observations);

			residual = MatrixUtils.subtractVector(observations, MatrixUtils.multiplyVector(design, score));

			// Scale starts at the mean squared OLS residual; residuals {1, −1, 2, 0} give 6 / 4 =
			// 1.5 and weights I/1.5.
			double meanSumSq = residual.zDotProduct(residual) / observations.size();

			// Block variances start at zero; fit clamps them to minValue in its first trial.
			this.parameters = new DenseDoubleMatrix1D(blockMatrices.size() + 1);
			this.weights = MatrixUtils.scaledIdentity(observations.size(), 1 / meanSumSq);

			parameters.set(parameters.size() - 1, meanSumSq); // set the scale parameter
			this.logLikelihood = evaluateLogLikelihood(weights, residual);
		}

		public DoubleMatrix1D getScore() {
			return score;
		}

		public double getScale() {
			return lastParameter();
		}

		public DoubleMatrix1D getCoefficients() {
			DoubleMatrix1D result = new DenseDoubleMatrix1D(parameters.size() - 1);
			for (int i = 0; i < result.size(); i++) {
				result.set(i, parameters.get(i));
			}

			return result;
		}

		private double lastParameter() {
			return parameters.get(parameters.size() - 1);
		}

		/**
		 * hessian() already returns the inverted matrix, so this product is the direction that fit
		 * scales and adds to the parameters.
		 */
		private DoubleMatrix1D newtonStep() {
			return MatrixUtils.multiplyVector(hessian(), gradient());
		}

		/**
		 * Entry (i, j) is 0.5·scale²·tr(W·Bᵢ·W·Bⱼ) with Bᵢ = ZᵢZᵢᵀ, and entry (i, scale) is
		 * 0.5·tr(W·Bᵢ). The scale entry is n/(2·scale²), and the inverse of the assembled matrix
		 * is returned.
		 */
		private DoubleMatrix2D hessian() { // hessian is symmetric

			DoubleMatrix2D result = new DenseDoubleMatrix2D(parameters.size(), parameters.size());
			double v1 = lastParameter(); // scale

			for (int i = 0; i < blocks.size(); i++) {
				NonZeroEntries block = blocks.get(i);
				for (int j = i; j < blocks.size(); j++) { // hessian is symmetric
					NonZeroEntries block2 = blocks.get(j);
					double outerSum = 0.0;
					for (int k = 0; k < block.rowIndices.size(); k++) {
						int r1 = block.rowIndices.get(k);
						int c1 = block.colIndices.get(k);
						double val1 = block.values.get(k);
						for (int l = 0; l < block2.rowIndices.size(); l++) {
							int r2 = block2.rowIndices.get(l);
							int c2 = block2.colIndices.get(l);
							double val2 = block2.values.get(l);
							outerSum += weights.get(c2, r1) * val1 * weights.get(c1, r2) * val2;
						}
					}

					double value = .5 * v1 * v1 * outerSum;
					result.set(i, j, value);
					result.set(j, i, value);
				}

				double sum = 0.0;
				for (int j = 0; j < block.rowIndices.size(); j++) {
					int row = block.rowIndices.get(j);
					int column = block.colIndices.get(j);
					double val = block.values.get(j);
					sum += weights.get(row, column) * val;
				}
				double value2 = .5 * sum;
				result.set(i, parameters.size() - 1, value2);
				result.set(parameters.size() - 1, i, value2);
			}

			// scale parameter
			result.set(parameters.size() - 1, parameters.size() - 1, (double) observations.size() / (2 * v1 * v1));
			result = MatrixUtils.inverse(result);

			return result;
		}

		private DoubleMatrix1D gradient() {
			DoubleMatrix1D partialScores = partialScores();
			DoubleMatrix1D dq = parameterGradient();

			// The gradient is −0.5 times the sum of the trace terms and the residual terms from
			// the two helpers below.
			return MatrixUtils.scaleVector(MatrixUtils.addVectors(partialScores, dq), -.5);
		}

		/**
		 * Entry i is scale·tr(Bᵢ·W), summed over the nonzeros of Bᵢ; the last entry is n / scale.
		 */
		private DoubleMatrix1D partialScores() {

			double likelihoodScale = lastParameter();
			DoubleMatrix1D result = new DenseDoubleMatrix1D(parameters.size());

			for (int i = 0; i < blocks.size(); i++) {
				NonZeroEntries nz = blocks.get(i);
				double d = 0;
				for (int j = 0; j < nz.rowIndices.size(); j++) {
					int row = nz.rowIndices.get(j);
					int column = nz.colIndices.get(j);
					d += nz.values.get(j) * weights.get(column, row);
				}
				result.set(i, likelihoodScale * d);
			}

			result.set(parameters.size() - 1, (double) observations.size() / likelihoodScale);

			return result;
		}

		/**
		 * Entry i is −scale·(Wr)ᵀBᵢ(Wr), where r is the residual; the last entry is −rᵀWr / scale.
		 */
		private DoubleMatrix1D parameterGradient() {
			double scl = lastParameter();
			DoubleMatrix1D wR = MatrixUtils.multiplyVector(weights, residual);

			DoubleMatrix1D result = new DenseDoubleMatrix1D(parameters.size());

			for (int i = 0; i < blocks.size(); i++) {
				NonZeroEntries nn = blocks.get(i);
				double d = 0;
				for (int k = 0; k < nn.rowIndices.size(); k++) {
					int j = nn.rowIndices.get(k);
					int l = nn.colIndices.get(k);
					d += nn.values.get(k) * wR.get(j) * wR.get(l);
				}

				result.set(i, -scl * d);
			}

			double sclD = residual.zDotProduct(wR);

			result.set(parameters.size() - 1, -sclD / scl); // likelihood gradient
			return result;
		}

		private double evaluateLogLikelihood(DoubleMatrix2D W, DoubleMatrix1D resid) {
			// Equals ½·log|W| − ½·rᵀWr, the Gaussian log-likelihood without its constant term; fit
			// compares only differences between trials.
			return -.5 * (-logDeterminant(W) + resid.zDotProduct(MatrixUtils.multiplyVector(W, resid)));
		}

		/**
		 * Log of the determinant as a sum of logs of the LU diagonal, so the product is never formed.
		 */
		private double logDeterminant(DoubleMatrix2D W) {
			DoubleMatrix2D U = new LUDecomposition(W).getU();
			double sum = 0.0;
			for (int i = 0; i < U.rows(); i++) {
				// Math.abs drops the sign of each pivot, so the sum is log|det W|; a zero pivot
				// gives negative infinity.
				sum += Math.log(Math.abs(U.get(i, i)));
			}
			return sum;
		}

	}

	/**
	 * Sparse triplet view: position k of the three parallel lists describes one nonzero cell,
	 * filled by Colt's getNonZeros.
	 */
	private static class NonZeroEntries {

		IntArrayList rowIndices = new IntArrayList();
		IntArrayList colIndices = new IntArrayList();
		DoubleArrayList values = new DoubleArrayList();

		public NonZeroEntries(DoubleMatrix2D mat) {
			mat.getNonZeros(rowIndices, colIndices, values);
		}
	}

}
