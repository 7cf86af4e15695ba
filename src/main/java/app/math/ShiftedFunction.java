/*
 * Evaluates the wrapped function at x minus shift; for example, with shift 2, evaluate(3) returns
 * the inner function's value at 1.
 */
package app.math;

public class ShiftedFunction implements UnivariateFunction {
    UnivariateFunction inner;
    double shift;

    public ShiftedFunction(UnivariateFunction inner, double shift) {
        this.inner = inner;
        this.shift = shift;
    }

    @Override
    public double evaluate(double x) {
        return inner.evaluate(x - shift);
    }
}
