/*
 * Static helpers for dense and sparse Colt matrices and plain double arrays: elementwise
 * arithmetic, products, inverses and pseudo-inverses, rank-based row selection, least-squares
 * solves and simple statistics. Products, inverse, transpose, determinant and rank go to one
 * shared Algebra instance, while elementwise operations loop over entries and build results with
 * like() so the output keeps an input's storage type. Row-selection methods share a greedy
 * elimination in addIndependent, which grows a list of normalized basis rows keyed by pivot
 * column. Most methods return new matrices; putBlock, setRow, setElements, addToEntry and the
 * *Into methods write into objects the caller passes.
 */
package app.math;

import app.util.ArrayUtils;
import app.util.CollectionUtils;
import app.util.Pair;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.impl.SparseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;
import cern.colt.matrix.linalg.SingularValueDecomposition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * matrix-vector linear algebra operations
 */
public class MatrixUtils {
	
	private static final Algebra algebra = new Algebra();
	
	public static double determinant(DoubleMatrix2D m) {
		return algebra.det(m);
	}
	
	public static double unsupported(DoubleMatrix2D m) {
		throw new UnsupportedOperationException();
	}
	
	public static DoubleMatrix1D scaleVector(double c, DoubleMatrix1D x) {
		// like() gives a zero-filled vector of x's type and size, so zero entries are skipped
		// rather than written; a sparse x keeps a sparse result, and a NaN or infinite c leaves
		// zeros at 0.
		DoubleMatrix1D ans = x.like();
		for (int i=0; i<ans.size(); i++) {
			if (x.get(i) != 0) {
				ans.set(i, c*x.get(i));
			}
		}
		return ans;
	}
	
	// no instances: static methods only
	private MatrixUtils() {}
	
	public static DoubleMatrix2D scaleMatrix(double c, DoubleMatrix2D m) {
		// This overload writes every entry, zeros included, into the result.
		final DoubleMatrix2D ans = m.like();
		for (int i=0; i<ans.rows(); i++) {
			for (int j=0; j<ans.columns(); j++) {
				ans.set(i, j, c*m.get(i, j));
			}
		}
		return ans;
	}
	
	/** Copies block to target starting at rs1, cs1
	 */
	public static void putBlock(DoubleMatrix2D target, DoubleMatrix2D block, int rs1, int cs1) {
		// Entry (ii,jj) of block lands at (rs1+ii, cs1+jj); target needs at least rs1+block.rows()
		// rows and cs1+block.columns() columns, and entries outside the block are left untouched.
		for (int ii=0; ii<block.rows(); ii++) {
			final int i = rs1 + ii;
			for (int jj=0; jj<block.columns(); jj++) {
				final int j = cs1+jj;
				target.set(i, j, block.get(ii,jj));
			}
		}
	}
	
	public static DoubleMatrix2D multiply(DoubleMatrix2D a,DoubleMatrix2D b) {
		return algebra.mult(a, b);
	}
	
	public static DoubleMatrix2D add(DoubleMatrix2D a,DoubleMatrix2D b) {
		// The result copies a's type and shape; b must be at least as large, since only a's index
		// range is read.
		DoubleMatrix2D ans = a.like();
		for (int i=0; i<ans.rows(); i++) {
			for (int j=0; j<ans.columns(); j++) {
				ans.set(i, j, a.get(i, j) + b.get(i, j));
			}
		}
		return ans;
	}
	
	public static DoubleMatrix2D subtract(DoubleMatrix2D a,DoubleMatrix2D b) {
		DoubleMatrix2D ans = a.like();
		for (int i=0; i<ans.rows(); i++) {
			for (int j=0; j<ans.columns(); j++) {
				ans.set(i, j, a.get(i, j) - b.get(i, j));
			}
		}
		return ans;
	}

	public static DoubleMatrix2D identity(int d) {
		return scaledIdentity(d, 1);
	}
	
	/** Return matrix with v on each diagonal entry, zero everywhere else
	 */
	public static DoubleMatrix2D scaledIdentity(int d, double v) {
		// Sparse storage holds only the d diagonal entries; d=0 gives an empty 0x0 matrix.
		SparseDoubleMatrix2D ans = new SparseDoubleMatrix2D(d,d);
		for (int i=0; i<d; i++) {
			ans.set(i, i, v);
		}
		return ans;
	}
		
	/**
	 * Arguments are in the opposite order to scaleMatrix(double, DoubleMatrix2D), and zero entries
	 * are skipped, which keeps sparse results sparse.
	 */
	public static DoubleMatrix2D scaleMatrix(DoubleMatrix2D m, double a) {
		DoubleMatrix2D ans = m.like();
		for (int i=0; i<m.rows(); i++) {
			for (int j=0; j<m.columns(); j++) {
				if (m.get(i, j) != 0) {
					ans.set(i, j, a*m.get(i, j));
				}
			}
		}
		return ans;
	}
	
	public static DoubleMatrix1D scaleVector(DoubleMatrix1D v, double a) {
		DoubleMatrix1D ans = v.like();
		for (int i=0; i<v.size(); i++) {
			if (v.get(i) != 0) {
				ans.set(i, a*v.get(i));
			}
		}
		return ans;
	}
	
	public static DoubleMatrix1D multiplyVector(DoubleMatrix2D m,DoubleMatrix1D v) {		
		return algebra.mult(m, v);
	}
	
	public static DoubleMatrix2D inverse(DoubleMatrix2D m) {
		return algebra.inverse(m);
	}
	
	public static DoubleMatrix2D transpose(DoubleMatrix2D m) {
		return algebra.transpose(m);
	}
	
	/**
	 * Find a matrix Ai such that Ai A = I where I is the identity of dimension #cols (#cols<=#rows)
	 */
	public static DoubleMatrix2D leftInverse(final DoubleMatrix2D A) {
		// Computes (AᵀA)⁻¹Aᵀ, so AᵀA must be invertible, i.e. A needs full column rank. Example: a
		// 3x2 A gives a 2x2 AᵀA and a 2x3 result whose product with A is the 2x2 identity.
		if (A.rows() < A.columns()) {
			throw new IllegalArgumentException("#rows must not be less than #cols, but #rows=" + A.rows() + " and #cols=" + A.columns());
		} else {
			DoubleMatrix2D AT = algebra.transpose(A);
			DoubleMatrix2D ans = multiply(inverse(multiply(AT, A)),AT);
			return ans;
		}
	}
	
	/**
	 * Find a matrix Ai such that A Ai = I where I is the identity of dimension #rows (#rows<=#cols)
	 */
	public static DoubleMatrix2D rightInverse(final DoubleMatrix2D A) {
		// Computes Aᵀ(AAᵀ)⁻¹, so AAᵀ must be invertible; a 2x3 A gives a 3x2 result, and A times
		// it is the 2x2 identity.
		if (A.rows() > A.columns()) {
			throw new IllegalArgumentException("#rows must not be more than #cols, but #rows=" + A.rows() + " and #cols=" + A.columns());
		} else {
			DoubleMatrix2D AT = transpose(A);
			DoubleMatrix2D ans = multiply(AT,inverse(multiply(A,AT)));
			return ans;			
		}
	}
	
	/**
	 * Pseudo Inverse
	 */
	public static DoubleMatrix2D pinv(final DoubleMatrix2D A) {
		// Colt's SingularValueDecomposition needs rows >= columns, so a wide A is handled as
		// pinv(Aᵀ)ᵀ, which equals pinv(A).
		if (A.rows() < A.columns()) {
			return algebra.transpose(pinv(algebra.transpose(A)));
		}
		try {
			SingularValueDecomposition svd = new SingularValueDecomposition(A);
			final double tol = 1e-9d;
			// svdFix zeroes every factor entry of magnitude at most 1e-9, so tiny singular values
			// become exact zeros and are not inverted below.
			DoubleMatrix2D v = svdFix(svd.getV(),tol);
			DoubleMatrix2D u = svdFix(svd.getU(),tol);
			DoubleMatrix2D s = svdFix(svd.getS(),tol);
			DoubleMatrix2D usvT = algebra.mult(u,algebra.mult(s, algebra.transpose(v)));
			DoubleMatrix2D sInv = transpose(s);
			int n = Math.min(sInv.rows(),sInv.columns());
			// Only positive diagonal entries are inverted. Example: singular values 2 and 1e-12
			// become 2 and 0, then 0.5 and 0, so the near-null direction is dropped instead of
			// growing to 1e12.
			for (int i=0; i<n; i++) {
				double dii = sInv.get(i, i);
				if (dii > 0) {
					sInv.set(i, i, 1/dii);
				}
			}
			// Ai = V·S⁺·Uᵀ, cleaned afterwards with the same tolerance.
			DoubleMatrix2D Ai = algebra.mult(v,algebra.mult(sInv, algebra.transpose(u)));
			Ai = svdFix(Ai,tol);
			return Ai;
		} catch (java.lang.ArrayIndexOutOfBoundsException e) {
			System.out.println(A);
			throw new IllegalStateException(e);
		}
	}
	
	private static DoubleMatrix2D svdFix(DoubleMatrix2D m, double tol) {
		final DoubleMatrix2D ans = m.like();
		for (int i=0; i<m.rows(); i++) {
			for (int j=0; j<m.columns(); j++) {
				double vij = m.get(i, j);
				if (Math.abs(vij) > tol) {
					ans.set(i, j, vij);
				}
			}
		}
		return ans;		
	}

	public static int rank(DoubleMatrix2D m) {
		// Colt's rank goes through SVD, which needs rows >= columns; transposing leaves the rank
		// unchanged, so wide matrices are transposed first.
		return (m.rows() >= m.columns()) ? algebra.rank(m) : algebra.rank(transpose(m));
	}

	/** Return matrix containing given rows of m in given order
	 */
	public static DoubleMatrix2D selectRows(DoubleMatrix2D m, int[] ordering) {
		// The result is dense with ordering.length rows; indices may repeat or come in any order,
		// but each must be a valid row of m.
		DoubleMatrix2D ans = new DenseDoubleMatrix2D(ordering.length, m.columns());
		for (int i=0; i<ordering.length; i++) {
			for (int j=0; j<m.columns(); j++) {
				ans.set(i, j, m.get(ordering[i], j));
			}
		}
		return ans;
	}

	public static DoubleMatrix1D subtractVector(DoubleMatrix1D a,
			DoubleMatrix1D b) {
		DoubleMatrix1D ans = new DenseDoubleMatrix1D(a.size());
		for (int i=0; i<a.size(); i++) {
			ans.set(i, a.get(i) - b.get(i));
		}
		return ans;
	}
	
	public static DoubleMatrix1D addVectors(DoubleMatrix1D a,
			DoubleMatrix1D b) {
		DoubleMatrix1D ans = new DenseDoubleMatrix1D(a.size());
		for (int i=0; i<a.size(); i++) {
			ans.set(i, a.get(i) + b.get(i));
		}
		return ans;
	}

	/**
	 * Returns a matrix whose rows form a basis of the row space of M
	 */
	public static DoubleMatrix2D rowBasis(DoubleMatrix2D m) {
		final int[] rowIdx = independentRowIndices(m);
		return selectRows(m, rowIdx);
	}
	
	public static DoubleMatrix2D rowSpaceBasis(DoubleMatrix2D m) {
		// Runs the row procedure on mᵀ, so the result keeps an independent subset of m's columns
		// with all of m's rows.
		return transpose(rowBasis(transpose(m)));
	}
	
	/**
	 * @return list of the indices of the matrices rows corresponding to a basis of its row space
	 */
	private static int[] independentRowIndices(DoubleMatrix2D m) {
		ArrayList<Integer> ans = new ArrayList<Integer>();
		ArrayList<Pair<Integer, double[]>> basis = new ArrayList<Pair<Integer, double[]>>();
		// Greedy scan in row order: a row is kept only if elimination against the rows kept so far
		// leaves a nonzero remainder, so zero rows and multiples are dropped. Example: rows [1,2],
		// [2,4], [0,1] keep indices 0 and 2.
		for (int i=0; i<m.rows(); i++) {
			DoubleMatrix1D row = m.viewRow(i);
			if (addIndependent(basis, row)) {
				ans.add(i);
			}
		}
		return CollectionUtils.toInts(ans);
	}
	
	private static boolean addIndependent(ArrayList<Pair<Integer, double[]>> basis, DoubleMatrix1D uIn) {
		// Works on a copy so the matrix row itself is never changed; that copy becomes the stored
		// basis vector if accepted.
		double[] u = uIn.toArray().clone();
		// eliminate the pivot entries of the existing basis vectors from u
		for (Pair<Integer, double[]> pair : basis) {
			// Each basis entry pairs its pivot column with a vector scaled so that entry is 1;
			// subtracting u[pivPos] times it clears u at that column.
			final int pivPos = pair.first;
			if (u[pivPos] != 0) {
				final double[] bi = pair.second;
				double a = u[pivPos];
				for (int k=0; k<u.length; k++) {
					double ov = u[k];
					double sv = a*bi[k];
					u[k] -= sv;
					// Results tiny relative to the two terms are snapped to 0 so rounding noise
					// does not count as independence. Example: 1 − (1+1e-12) gives −1e-12, about
					// 5e-13 relative to 2, so the entry becomes 0.
					double tol = 1e-9;
					double denom = Math.abs(ov)+Math.abs(sv);
					if (denom > 0 && Math.abs((u[k] / denom)) < tol) {
						u[k] = 0;
					}
				}
			}
		}
		// The first remaining nonzero becomes the new pivot; dividing from there on sets it to 1,
		// and earlier entries are already 0.
		for (int i=0; i<u.length; i++) {
			if (u[i] != 0) {
				double div = u[i];
				for (int j=i; j<u.length; j++) {
					u[j] /= div;
				}
				basis.add(Pair.of(i, u));
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * Keeps basis ordered by pivot column: it walks positions up to each stored pivot, inserting u
	 * there if it has an earlier nonzero, otherwise eliminating at that pivot and moving on.
	 */
	private static boolean insertIndependent(ArrayList<Pair<Integer, double[]>> basis, DoubleMatrix1D uIn) {
		double[] u = uIn.toArray().clone();
		// keep basis sorted by pivot position while eliminating
		int i = 0;
		for (int i2=0; i2<basis.size(); i2++) {
			final int pivPos = basis.get(i2).first;
			while (i < pivPos) {
				if (u[i] != 0) {
					double div = u[i];
					for (int j=i; j<u.length; j++) {
						u[j] /= div;
					}
					basis.add(i2, Pair.of(i, u));
					return true;					
				}
				i++;
			}
			final double[] bi = basis.get(i2).second;
			double a = u[i];
			// The pivot entry is set to exactly 0 rather than computed, and elimination starts at
			// i+1 because stored vectors are zero before their pivot.
			u[i] = 0;
			for (int k=i+1; k<u.length; k++) {
				double ov = u[k];
				double sv = a*bi[k];
				u[k] -= sv;
				double tol = 1e-9;
				double denom = Math.abs(ov)+Math.abs(sv);
				if (denom > 0 && Math.abs((u[k] / denom)) < tol) {
					u[k] = 0;
				}
			}
		}
		// u has passed every stored pivot; its first later nonzero becomes a new pivot appended at
		// the end.
		while (i < u.length) {
			if (u[i] != 0) {
				double div = u[i];
				for (int j=i; j<u.length; j++) {
					u[j] /= div;
				}
				basis.add(Pair.of(i, u));
				return true;					
			}
			i++;
		}
		return false;
	}
	
	
	
	private static int[] selectFullRankRows(DoubleMatrix2D m) {
		// Row i is kept if it and the rows already kept still have full rank, costing one rank
		// computation per row; an exception is thrown if more or fewer than rank(m) rows pass.
		final int[] ans = new int[rank(m)];
		int ptr = 0;
		for (int i=0; i<m.rows(); i++) {
			final int[] temp = new int[ptr+1];
			System.arraycopy(ans, 0, temp, 0, ptr);
			temp[ptr] = i;
			final DoubleMatrix2D mtemp = selectRows(m, temp);
			if (isFullRank(mtemp)) {
				if (ptr < ans.length) {
					ans[ptr++] = i;
				} else {
					throw new IllegalArgumentException("Rank=" + ans.length + " ptr=" + ptr + " i=" + i + " rank(temp)=" + rank(mtemp));
				}
			}
		}
		if (ptr != ans.length) {
			throw new IllegalArgumentException("ans.length=" + ans.length + " but ptr=" + ptr + "i.e. rank=" + rank(m) + " for matrix " + m);
		}
		return ans;
	}

	/**
	 * @return indices of the rows in b without NaN that are linearly dependent on the rows of a and the preceding rows of b
	 */
	public static int[] complementRowIndices(DoubleMatrix2D a, DoubleMatrix2D b) {
		// Rows of a enter the elimination first, so a row of b counts as independent only if it
		// adds something beyond a and the earlier rows of b; rows with NaN are skipped.
		final DoubleMatrix2D stacked = MatrixUtils.stackRows(a, b);
		final ArrayList<Integer> idx = new ArrayList<Integer>();
		final ArrayList<Pair<Integer, double[]>> basis = new ArrayList<Pair<Integer, double[]>>();
		for (int i=0; i<stacked.rows(); i++) {
			if (!hasNaN(stacked.viewRow(i)) && addIndependent(basis, stacked.viewRow(i))) {
				idx.add(i);
			}
		}
		// bInA[k] is true when row k of b entered the basis, so the next loop returns the other
		// non-NaN rows of b. Example: a=[[1,0]], b=[[2,0],[0,1],[NaN,0]] marks b row 1 and returns
		// [0].
		boolean[] bInA = new boolean[b.rows()];
		for (int i : idx) {
			if (i >= a.rows()) {
				bInA[i - a.rows()] = true;
			}
		}
		ArrayList<Integer> comp = new ArrayList<Integer>();
		for (int i=0; i<bInA.length; i++) { 
			if (!bInA[i] && !hasNaN(b.viewRow(i))) {
				comp.add(i);
			}
		}
		
		return CollectionUtils.toInts(comp);
	}

	public static int[] extendingRowIndices(DoubleMatrix2D a, DoubleMatrix2D b) {
		// One spare last row holds each candidate row of b in turn; it is overwritten for every
		// non-NaN row while a's rows stay fixed.
		DoubleMatrix2D tempA = new DenseDoubleMatrix2D(a.rows() + 1, a.columns());
		for (int i=0; i<a.rows(); i++) {
			setRow(tempA, i, a.viewRow(i));
		}
		int[] temp = new int[b.rows()];
		int cnt = 0;
		int rankA = rank(a);
		for (int i=0; i<b.rows(); i++) {
			DoubleMatrix1D bi = b.viewRow(i);
			if (!hasNaN(bi)) {
				setRow(tempA, a.rows(), bi);
				// Row i is kept when it leaves the rank unchanged, i.e. lies in a's row space;
				// each row is tested against a alone, not earlier rows of b. Example: a=[[1,0]], b
				// rows [3,0] and [0,1] give [0].
				if (rank(tempA) == rankA) {
					temp[cnt++] = i;
				}
			}
		}
		// temp was sized for every row of b; only the first cnt entries hold kept indices.
		return ArrayUtils.sliceInts(temp, 0, cnt);
	}

	private static boolean hasNaN(DoubleMatrix1D vec) {
		for (int i=0; i<vec.size(); i++) {
			if (Double.isNaN(vec.get(i))) {
				return true;
			}
		}
		return false;
	}

	public static void setRow(DoubleMatrix2D mat, int i, DoubleMatrix1D v) {
		// Width comes from v, so a shorter v leaves the rest of the row unchanged.
		for (int j=0; j<v.size(); j++) {
			mat.set(i, j, v.get(j));
		}
	}

	public static boolean isFullRank(DoubleMatrix2D m) {
		// True when the rows are linearly independent; a matrix with more rows than columns never
		// passes, since rank cannot exceed the column count.
		return rank(m) == m.rows();
	}
	
	public static void setElements(DoubleMatrix1D target, int[] idx, DoubleMatrix1D source) {
		// Scatter: source entry i goes to target position idx[i], so source needs at least
		// idx.length entries.
		for (int i=0; i<idx.length; i++) {
			target.set(idx[i], source.get(i));
		}
	}

	/**
	 * Concatenate matrices from left to right
	 */
	public static DoubleMatrix2D concatColumns(List<DoubleMatrix2D> matrices) {
		// The row count comes from the first matrix, so the list must be non-empty and no matrix
		// may have more rows; col runs across all matrices so each starts where the previous
		// ended.
		int rows = matrices.get(0).rows();
		int allCols = 0;
		for (DoubleMatrix2D matrix : matrices) {
			allCols += matrix.columns();
		}
		DoubleMatrix2D ans = new DenseDoubleMatrix2D(rows, allCols);
		int col = 0;
		for (DoubleMatrix2D matrix : matrices) {
			for (int mCol=0; mCol<matrix.columns(); mCol++) {
				for (int i=0; i<matrix.rows(); i++) {
					ans.set(i, col, matrix.get(i, mCol));
				}
				col++;
			}
		}
		return ans;
	}

	public static DoubleMatrix2D concatColumns(DoubleMatrix2D a,
			DoubleMatrix2D b) {
		List<DoubleMatrix2D> matrices = new ArrayList<DoubleMatrix2D>();
		matrices.add(a);
		matrices.add(b);
		return concatColumns(matrices);
	}

	public static DoubleMatrix2D stackRows(DoubleMatrix2D a, DoubleMatrix2D b) {
		// like() keeps a's storage type and width; each row of b is copied by its own length.
		DoubleMatrix2D ans = a.like(a.rows() + b.rows(), a.columns());
		for (int i=0; i<a.rows(); i++) {
			setRow(ans, i, a.viewRow(i));
		}
		for (int i=0; i<b.rows(); i++) {
			setRow(ans, i + a.rows(), b.viewRow(i));
		}
		return ans;
	}
		
	/**
	 * Each y[i] depends only on x[i], so y may be the same array as x for in-place scaling; the
	 * length comes from x.
	 */
	public static void scaleInto(double[] x, double c, double[] y) {
		for (int i=0; i<x.length; i++) {
			y[i] = x[i] * c;
		}
	}
	
	public static void subtractInto(double[] x, double[] y, double[] z) {
		for (int i=0; i<x.length; i++) {
			z[i] = x[i] - y[i];
		}
	}
	
	public static double[] subtract(double[] x, double[] y) {
		double[] ans = new double[x.length];
		subtractInto(x, y, ans);
		return ans;
	}
	
	public static void subtractScalarInto(double[] x, double c, double[] y) {
		for (int i=0; i<x.length; i++) {
			y[i] = x[i] - c;
		}
	}
	
	public static void addScalarInto(double[] x, double c, double[] y) {
		for (int i=0; i<x.length; i++) {
			y[i] = x[i] + c;
		}
	}
	
	public static void scaleAndAdd(double a, double[] x, double[] y, double[] z) {
		// Here the length comes from z, so x and y need at least z.length entries.
		for (int i=0; i<z.length; i++) {
			z[i] = a*x[i] + y[i];
		}
	}
	
	public static double sumSquares(double[] x) {
		double ans = 0;
		for (double xi : x) {
			ans += xi*xi;
		}
		return ans;
	}
	
	public static double mean(double[] x) {
		double ans = 0;
		for (double xi : x) {
			ans += xi;
		}
		// An empty array gives 0/0, which is NaN.
		return ans / x.length;
	}
	
	public static double median(final double[] xx) {
		// x aliases xx, so the caller's array is sorted in place.
		final double[] x = xx;
		Arrays.sort(x);
		final int n = x.length;
		switch(n) {
			// Double.MAX_VALUE is returned for an empty array and whenever either middle value is
			// MAX_VALUE, since averaging two of them would overflow to infinity. Example:
			// [4,1,3,2] sorts to [1,2,3,4], giving (2+3)/2 = 2.5.
			case 0: return Double.MAX_VALUE;
			case 1: return x[0];
			case 2: return (x[0] == Double.MAX_VALUE || x[1] == Double.MAX_VALUE) ? Double.MAX_VALUE : (x[0]+x[1]) / 2;
			case 3: return x[1];
		}
		if (n % 2 == 1) {
			return x[n / 2];
		} else {
			if (x[n / 2-1] == Double.MAX_VALUE) {
				return Double.MAX_VALUE;
			}
			if (x[n / 2] == Double.MAX_VALUE) {
				return Double.MAX_VALUE;
			}
			return (x[n / 2-1] + x[n / 2]) / 2;
		}
	}
	
	public static double mode(final double[] x) {
	  int n = x.length;
	  int count = 1;
	  int maxCount = 0;
		// Sorts the caller's array in place, then scans runs of equal values once; lastMax changes
		// only when a run grows past the best count so far. x must be non-empty because x[0] is
		// read.
		Arrays.sort(x);
		double lastV = x[0];
		double lastMax = x[0];
	  for (int i = 1; i <n; i++) {
	     double v = x[i];
	    if (v == lastV)
	      count++;
	    else {
	      count = 1;
	    }
	    if (count > maxCount) {
	      maxCount = count;
	      lastMax = v;
	    }
	    lastV = x[i];
	  }
	  return lastMax;
   }
	
	public static DoubleMatrix2D outerProduct(DoubleMatrix1D x, DoubleMatrix1D y) {
		DoubleMatrix2D ans = new DenseDoubleMatrix2D(x.size(),y.size());
		for (int i=0; i<x.size(); i++) {
			for (int j=0; j<y.size(); j++) {				
				// Entry (i,j) is x_i·y_j, giving a dense x.size() by y.size() matrix.
				ans.set(i, j, x.get(i)*y.get(j));
			}
		}
		return ans;
	}
	
	/**
	 * Vectorization: the entries of the m x n matrix X as an mn-vector,
	 * stacking the rows of X one by one
	 */
	public static DoubleMatrix1D vectorize(DoubleMatrix2D X) {
		// Row-major: entry (i,j) goes to index i·columns+j, so in a 2x3 X entry (1,2) lands at 5.
		DoubleMatrix1D ans = new DenseDoubleMatrix1D(X.rows()*X.columns());
		int k=0;
		for (int i=0; i<X.rows(); i++) {
			for (int j=0; j<X.columns(); j++) {
				ans.set(k++, X.get(i, j));
			}
		}
		return ans;
	}

	public static void addToEntry(DoubleMatrix2D A, int i, int j, double v) {
		A.set(i, j, v + A.get(i, j));
	}
	
	
	/**
	 * Weighted least squares solution of A x = b with weight matrix C:
	 * x = (A' C A)^-1 A' C b
	 */
	public static DoubleMatrix1D solveConstrained(DoubleMatrix2D A, DoubleMatrix2D C,
			DoubleMatrix1D b) {
		// Forms AᵀC once for both sides of (AᵀCA)x = AᵀCb; C must be square with as many rows as
		// A, and AᵀCA must be invertible.
		DoubleMatrix2D ATC = multiply(transpose(A), C);
		return multiplyVector(inverse(multiply(ATC, A)), multiplyVector(ATC, b));
	}

	public static DoubleMatrix1D solveLeastSquares(DoubleMatrix2D A,
			DoubleMatrix1D b) {
		// Unweighted case: solves (AᵀA)x = Aᵀb with an explicit inverse, so A needs full column
		// rank.
		DoubleMatrix2D TA=  MatrixUtils.transpose(A);
		return MatrixUtils.multiplyVector(MatrixUtils.inverse(MatrixUtils.multiply(TA,A)), MatrixUtils.multiplyVector(TA,b));
	}
}
