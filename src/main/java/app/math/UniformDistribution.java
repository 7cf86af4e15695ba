/*
 * Gives the density of the uniform distribution on the closed interval from low to high:
 * 1/(high-low) inside, both ends included, and 0 outside. For example, U[0,4] evaluated at 2 gives
 * 0.25.
 */
package app.math;

public class UniformDistribution implements UnivariateFunction {
    public final double low;
    public final double high;
    private final double invWidth;

    public UniformDistribution(double low, double high) {
        // Rejecting high <= low keeps the width positive.
        if (high <= low)
            throw new IllegalArgumentException("low=" + low + " high=" + high);
        this.low = low;
        this.high = high;
        this.invWidth = 1 / (this.high - this.low);
    }

    @Override
    public double evaluate(double x) {
        return (x < low || x > high) ? 0.0 : invWidth; 
    }
    
    @Override
    public String toString() {
        return "U["+low+", "+high+"]";
    }
}
