/*
 * Region bounds paired with one value of type T.
 */
package genome.compact;

public interface ValueSequence<T> extends RegionBounds {

    T value();

}
