package app.math;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;

/**
 * Accumulates the normal equations of weighted least squares: matrix holds the sum of w*f*f^T and
 * rhs holds the sum of w*y*f. Samples are never stored, and nothing clears the sums, so solve()
 * reflects every sample added since construction.
 */
public class LeastSquaresFit {
    private double[][] matrix;
    private double[] rhs;
    
    public LeastSquaresFit(int dimensions) {
        matrix = new double[dimensions][dimensions];
        rhs = new double[dimensions];
    }
    
    /**
     * Writes the accumulated normal matrix to standard output, one tab-separated row per line.
     */
    public void print() {
        System.out.println();
        for (int j=0; j<matrix.length; ++j) {
            for (int k=0; k<matrix[j].length; ++k) {
                System.out.print(""+matrix[j][k]+"\t");
            }
            System.out.println();
        }
    }
    
    /**
     * Returns the paramaters that minimize the square error for all terms added so far.
     */
    public double[] solve() {
        // Needs enough samples with independent factor vectors that matrix is nonsingular, or no
        // unique solution exists.
        return solveLinear(matrix, rhs);
    }
    
    /**
     * Solves the system of linear equations, Ax=b for x, 
     * returning x.
     */
    private static double[] solveLinear(double[][] matrixA, double[] vectorB) {
        DoubleMatrix2D A = DoubleFactory2D.dense.make(matrixA);
        // Builds b as a single column with vectorB.length rows.
        DoubleMatrix2D b = DoubleFactory2D.dense.make(vectorB, vectorB.length);
        DoubleMatrix2D x = Algebra.DEFAULT.solve(A, b);
        double[] vectorX = new double[x.rows()];
        for (int i=0; i<vectorX.length; ++i) {
            vectorX[i] = x.get(i,0);
        }
        return vectorX;
    }
    
    /**
     * Add one sample to the model. The paramaters to be optimized are the coefficients
     * of the factors whose weighted sum approximates y.
     */
    public void add(double[] factors, double y) {
        addWeighted(factors, y, 1);
    }
    
    /**
     * Add one weighted sample to the model. The paramaters to be optimized are the coefficients
     * of the factors whose weighted sum approximates y.
     */
    public void addWeighted(double[] factors, double y, double weight) {
        // The factors length must equal the dimensions given at construction. The inner loop
        // indexes factors by matrix size and matrix rows by factors length.
        for (int j=0; j<factors.length; ++j) {
            rhs[j] += weight * y * factors[j];
            for (int i=0; i<matrix.length; ++i) {
                matrix[j][i] += weight * factors[j] * factors[i];
            }
        }
    }
    
    /**
     * Add one sample to the model, with an implicit intercept term in the model. The paramaters to be optimized are 
     * the coefficients of the factors whose weighted sum approximates y.
     */
    public void addWithIntercept(float[] factors, double y){
    	// The model needs dimensions of factors.length+1. The last solved coefficient is the
    	// intercept.
    	double[] newFactors = new double[factors.length+1];
    	for (int j=0; j< factors.length; ++j) {
    		newFactors[j] = factors[j];
    	}
    	// The constant 1 makes the last coefficient act as the intercept.
    	newFactors[factors.length] = 1; 
        add(newFactors, y);
    }
    
    
    /**
     * Add one sample to the model, with an implicit intercept term in the model. The paramaters to be optimized are 
     * the coefficients of the factors whose weighted sum approximates y.
     */
    public void addWithIntercept(double[] factors, double y){
    	double[] newFactors = new double[factors.length+1];
    	System.arraycopy(factors, 0, newFactors, 0, factors.length);
    	newFactors[factors.length] = 1; 
        add(newFactors, y);
    }
}
