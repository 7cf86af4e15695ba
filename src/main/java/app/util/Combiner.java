package app.util;

/**
 * Combines the values in a D (such as an array of inputs) into one R.
 */
public interface Combiner<D, R> extends Mapper<D, R> {
}
