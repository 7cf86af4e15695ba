/*
 * Generic builder: implementations decide how content is added, and build returns the result as T.
 */
package genome.compact;

/**
 * Collects regions and turns them into a compact table.
 */
public interface Builder<T> {

    T build();

}
