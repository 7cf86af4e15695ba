package app.util;

/**
 * A list of the integers from 0 to count - 1, each equal to its index.
 */
public class IntRange extends UnmodifiableList<Integer>
{
	private int count;

	public IntRange(int count)
	{
		this.count = count;
	}

	@Override
	public Integer get(int index)
	{
		// Nothing is stored. Any index, even one outside 0..count-1, is returned as its own value.
		return index;
	}

	@Override
	public int size()
	{
		return count;
	}
}
