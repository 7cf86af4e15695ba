package bd.nexus.operations;

import genome.valregs.GenomicRange;
import bd.bratetix.operations.Normalizer;

/**
 * Operation on an array of genomic ranges that can be switched on or off.
 */
public interface ValueProcessor extends Normalizer<GenomicRange[]> {
	/**
	 * Sets whether this operation is switched on.
	 */
	void setEnabled(boolean enabled);
}
