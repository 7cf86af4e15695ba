/*
 * Adds one int value, read through extra(), to a region's bounds.
 */
package genome.compact;

public interface IntRegion extends RegionBounds {
	public int extra();
}
