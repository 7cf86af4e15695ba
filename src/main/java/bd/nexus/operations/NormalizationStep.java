package bd.nexus.operations;

import app.nexus.process.ValuePair;

/** Defines a normalization operation step to be applied to a signal vector
 * @see Normalizer
 */
public interface NormalizationStep {

	/** Applies this normalization step to a signal vector
	 * @param signalVector a vector of signal values to be normalized
	 * @return the normalized signal
	 */
	ValuePair apply(ValuePair signalVector);
}
