package app.util;

/**
 * A function from a D to an R, applied with apply.
 */
public interface Transformer<D, R> extends Mapper<D, R> {
}
