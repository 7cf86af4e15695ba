package app.util;

/**
 * Formats a D into an R.
 */
public interface Formatter<D, R> extends Mapper<D, R> {
}
