package app.util;

/**
 * A test on a D whose result is an R, usually Boolean.
 */
public interface Predicate<D, R> extends Check<D, R> {
}
