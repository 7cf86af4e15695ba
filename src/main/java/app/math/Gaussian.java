/*
 * Evaluates the normal density for a fixed mean and variance. The factor 1/sqrt(2*pi*variance) is
 * computed once in the constructor, so each evaluate needs only one exp.
 */
package app.math;

/**
 * Class describing a Gaussian centered at mean with a certain variance.
 */
public class Gaussian implements UnivariateFunction{

	final double mean;
	final double variance;
	final double normalizer;
	
	public Gaussian(double mean, double variance){
		this.mean = mean;
		this.variance = variance;
		// variance must be positive. Zero makes the normalizer infinite and a negative value makes
		// it NaN.
		this.normalizer = 1/Math.sqrt(2*Math.PI*variance);
	}
	
	/**
	 * The function defining the Gaussian.
	 */
	public double evaluate(double x){
		// The sign of delta does not matter once it is squared. For example, mean 0, variance 1
		// and x = 1 give 0.3989 * e^-0.5, about 0.242.
		double delta = mean - x;
		return normalizer * Math.exp(-delta * delta / (2 * variance));
	}
	
	public double getMean(){ return mean; }
	public double getVariance(){ return variance; }
	public String toString(){
		return "N[" + mean + ", " + variance + "]";
	}
}
