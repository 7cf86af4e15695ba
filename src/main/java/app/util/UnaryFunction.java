package app.util;

/**
 * A function of one argument.
 */
public interface UnaryFunction<D, R> extends Check<D, R> {
}
