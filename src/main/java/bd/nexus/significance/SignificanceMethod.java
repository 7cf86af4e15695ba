package bd.nexus.significance;

import genome.valregs.ArrayValue;
import genome.valregs.RegionMap;

/**
 * The interface for all significance methods.
 */
public interface SignificanceMethod {
	/**
	 * Get the descriptive name of this method.
	 */
	String getName();
	
	/**
	 * Run the method on the given inputs.
	 * 
	 * @param probes the probe data
	 * @param segments the segmented data
	 * @return the computed values
	 */
	double[] compute(RegionMap<Integer> probes, RegionMap<ArrayValue> segments);
}
