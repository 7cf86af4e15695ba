package app.util;

/**
 * A function computing an R from a D; usable wherever a Combiner is expected.
 */
public interface ValueFunction<D, R> extends Combiner<D, R> {
}
