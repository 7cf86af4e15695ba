/*
 * Reduces a series of double-valued regions to a single number.
 */
package bd.nexus.operations;

import genome.model.RegionList;

public interface ValueTransform
{
	public double apply(RegionList<Double> series);
}
