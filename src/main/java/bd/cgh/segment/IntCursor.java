package bd.cgh.segment;

/**
 * Forward-only cursor over an ascending int array.
 */
public class IntCursor {
	private int position;
	private int[] values;
	private int size;
	
	public IntCursor(int[] values) {
		this.values = values;
		this.size = values.length;
		position = 0;
	}
	
	// advances the cursor to the given value. Returns whether or not the value is found
	public boolean seek(int value) {
		// Skipped values are never revisited, so seeking a smaller value never rewinds.
		while (position < size) {
			if (values[position] < value)
				position ++;
			else
				break;
		}
			
		return position < size && values[position] == value;
	}
	
	public int getPosition() {
		return position;
	}
	
}
