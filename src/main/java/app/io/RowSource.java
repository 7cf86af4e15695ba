package app.io;

import java.util.Map;
import java.util.Set;

/**
 * Iterating the rows advances the position that getProgress reports, and reset moves it back to
 * the start.
 */
public interface RowSource extends Iterable<Map<String, String>>
{

	/**
	 * The table header, or column names
	 *
	 * @return the header
	 */
	Set<String> getHeaders();

	/**
	 * Move the iterator backwards to the beginning of the source
	 */
	public void reset();

	/**
	 * A limited string representation of this source
	 */
	public String getSource();

	/**
	 * Get a user-friendly label for this source
	 */
	public String getLabel();

	/**
	 * Percentage of the file that has been iterated.
	 *
	 * @return a value between 0 and 1.
	 */
	public double getProgress();

}
