/*
 * Widens a function's value at zero into a flat stretch between two bounds and shifts the function
 * outward so the curve stays continuous at each bound.
 */
package app.nexus.process;

import app.math.UnivariateFunction;

// Constant f(0) between the bounds; outside them, f shifted by the nearer bound.
public class PlateauFunction implements UnivariateFunction {
	private UnivariateFunction inner;
	private double plateauValue;
	private double lowerBound;
	private double upperBound;
	public PlateauFunction(UnivariateFunction f, double lowerBound, double upperBound) {
		this.inner = f;
		this.plateauValue=f.evaluate(0);
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}
	
	@Override
	public double evaluate(double x) {
		// With bounds -1 and 2, evaluate(3) returns inner(1) and evaluate(-3) returns inner(-2);
		// at a bound itself the plateau value is returned.
		if (x>upperBound) {
			return inner.evaluate(x-upperBound);
		}
		if (x<lowerBound) {
			return inner.evaluate(x-lowerBound);
		}
		return plateauValue;
	}
}
