package bd.bratetix.io.affy;

import app.util.Pair;

/**
 * Signal data source
 */
public interface SignalSource {
	/**
	 * Read the data 
	 * @return a Pair of the signal values and a string per signal (its name or its detection value)
	 */
	public Pair<double[], String[]> readSignals();
}
