/*
 * Summarizes a set of samples as a mean, a population variance (squared deviations divided by
 * count, not count minus one) and a count, built from an array, a Vector or a Matrix, leaving out
 * entries that fail Numbers.isFinite. Two summaries are compared through a pooled two-sample t
 * statistic and its p-value. For {1, 2, 3} the mean is 2, the squared deviations sum to 2 and the
 * variance is 2/3.
 */
package app.math;

import app.math.datamatrix.Matrix;
import app.math.datamatrix.Vector;
import app.math.datamatrix.VectorMath;
import app.util.ArrayUtils;
import app.util.Numbers;

/**
 * The DoubleVector class is used for samples drawn from Gaussian distributions with unknown mean and 
 * unknown variance. It can be used to compute a Student's t-test.
 */
public class DoubleVector{
	
	public final double mean;
	public final double variance;
	public final int count;
	
	public DoubleVector(double[] vals){
		mean = ArrayUtils.meanIgnoringNaN(vals);
		double meanSquare = 0;
		int n = 0;
		for(double val : vals){
			if(Numbers.isFinite(val)){
				n++;
				double delta = val - mean;
				meanSquare += delta * delta;
			}
		}
		count = n;
		variance = count == 0 ? Double.NaN : meanSquare / count;
	}
	
	public DoubleVector(Vector data){ this(data, false); }
	
	public DoubleVector(Vector data, boolean includeNaN){
		mean = VectorMath.meanOfFinite(data);
		double meanSquare = 0; int n = 0;
		for(int i = 0; i < data.size(); i++){
			double val = data.valueAt(i);
			if(Numbers.isFinite(val)){
				n++;
				double delta = val - mean;
				meanSquare += delta * delta;
			}
		}
		// With includeNaN the divisor counts every entry, so non-finite entries shrink the
		// variance and raise the t-test degrees of freedom without adding any squared deviation.
		count = includeNaN ? data.size() : n; 
		variance  = count == 0 ? Double.NaN : meanSquare / count;
	}
	
	/**
	 * Two passes are needed: the first sums finite cells to get the mean, and the second uses that
	 * mean to sum squared deviations.
	 */
	public DoubleVector(Matrix data){
		double rowSum = 0; int n = 0;
		int rows = data.rowCount();
		int cols = data.columnCount();
		for(int i = 0; i < rows; i++){ 
			double colSum = 0;
			for(int j = 0; j < cols; j++){
				double val = data.getValue(i,j);
				if(Numbers.isFinite(val)){
					colSum += val;
					n++;
				}
			}
			rowSum += colSum;
		}
		count = n;
		mean = rowSum / count;
		
		rowSum = 0;
		for(int i = 0; i < rows; i++){
			double colSum = 0;
			for(int j = 0; j < cols; j++){
				double val = data.getValue(i,j);
				if(Numbers.isFinite(val)){
					double delta = val - mean;
					colSum += delta * delta;
				}
			}
			rowSum += colSum;
		}
		variance = rowSum / count;
	}
	
	/**
	 * Undoes the division by count to recover the sum of squared deviations.
	 */
	public double sumOfSquares(){ return variance * count; }
	
	public double tStatistic(DoubleVector that){
		// Pooled variance is (SS1 + SS2) / (n1 + n2 - 2), scaled by 1/n1 + 1/n2 to give the
		// squared standard error of the mean difference.
		double pooledVariance = sumOfSquares() + that.sumOfSquares();
		double df = count + that.count - 2;
		pooledVariance = pooledVariance * (1/(double)count + 
		1/(double) that.count) / df;

		return (this.mean - that.mean) / Math.sqrt(pooledVariance);
	}
	
	public double pValue(DoubleVector that){
		// An empty side, or zero degrees of freedom when both counts are 1, yields 1 instead of a
		// division by zero.
		if(this.count == 0 || that.count == 0 || this.count + that.count == 2) return 1;
		
		try{
			return ContingencyTests.studentTPValue(
					this.count + that.count - 2, 
					this.tStatistic(that));
		}catch (ArithmeticException e){
			// The t statistic is printed to standard error before the failure is rethrown
			// unchecked.
			System.err.println(this.tStatistic(that));
			throw new RuntimeException(e);
		}
	}
	
	public double stdDev(){
		return Math.sqrt(variance);
	}
	
	public double[] standardize(double[] vals){
		double[] dest = new double[vals.length];
		double stdDev = Math.sqrt(variance);
		for(int i = 0; i < vals.length; i++) dest[i] = (vals[i] - mean) / stdDev;
		return dest;
	}
	
	public String toString(){
		return this.getClass().getSimpleName() + ";count=" + count + " mean=" + mean + " var=" + variance;
	}
	
	public static double[] zScores(double[] vals){
		return (new DoubleVector(vals)).standardize(vals);
	}
	
}
