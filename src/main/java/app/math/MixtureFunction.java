/*
 * Evaluates a weighted sum of component functions, pairing weights[j] with functions[j]; both
 * arrays are kept exactly as passed in.
 */
package app.math;

public class MixtureFunction implements UnivariateFunction {
    private final double[] weights;
    private final UnivariateFunction[] functions;

    public MixtureFunction(double[] weights, UnivariateFunction... functions) {
        this.weights = weights;
        this.functions = functions;
    }

    @Override
    public double evaluate(double x) {
        double mix = 0;
        // The loop length comes from weights, so functions needs at least as many entries; for
        // example, weights 0.5 and 0.5 over two functions give their average.
        for (int j = 0; j < weights.length; j++)
            mix += weights[j] * functions[j].evaluate(x);
        return mix;
    }
    
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        // The text has the form Mix[(w, f), (w, f)], and each component is printed with its own
        // toString.
        buffer.append("Mix[");
        for (int j=0; j<this.weights.length; j++) {
            buffer.append("(");
            buffer.append(weights[j]);
            buffer.append(", ");
            buffer.append(functions[j]);
            buffer.append(")");
            if (j == weights.length - 1)
                buffer.append("]");
            else
                buffer.append(", ");
        }
        return buffer.toString();
    }
}
