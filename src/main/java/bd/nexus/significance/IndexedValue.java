package bd.nexus.significance;

/**
 * A function from an integer position to a value.
 */
public interface IndexedValue {
	
	/**
	 * Get the value at the specified position.
	 */
	double valueAt(int i);
}
