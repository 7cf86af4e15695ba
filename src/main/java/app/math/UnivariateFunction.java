package app.math;

/**
 * A real function of one variable, evaluated point by point.
 */
public interface UnivariateFunction {
    /**
     * @param x is the value of the independent variable
     * @return the value of the dependent variable at x
     */
    public double evaluate(double x);
}
