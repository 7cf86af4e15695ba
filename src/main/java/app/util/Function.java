package app.util;

/**
 * A function from a D to an R.
 */
public interface Function<D, R> extends Check<D, R> {
}
