package genome.model;

/**
 * A RegionList as a RegionCollection builds it.
 */
public interface ValuedRegions<T> extends RegionList<T> {
}
