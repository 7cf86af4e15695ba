package bd.nexus.operations;

import genome.model.RegionSeries;

public interface ValueTransform
{
	/**
	 * Reduces a whole series to a single number.
	 */
	public double apply(RegionSeries<Double> series);
}
