package bd.nexus.operations;

import app.nexus.process.ValuePair;

/** Defines an operation that normalizes array signal (intensity) values */
public interface Normalizer {

	/** Normalizes signal intensity values
	 * 
	 * @param input the input sample to be normalized
	 * @return the normalized sample
	 */
	ValuePair normalize(ValuePair input);
	
}
