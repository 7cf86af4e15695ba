package app.util;

/**
 * A conversion of a D into an R. Every converter can be used where a Transformer is expected.
 */
public interface Converter<D, R> extends Transformer<D, R> {
}
