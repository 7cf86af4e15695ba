/*
 * Exposes rows offset to n - 1 of another column by shifting each index through mapIndex.
 */
package app.util.dtable;

/**
 * A slice view of a column
 */
public class IntSlice extends IndexMappedTable {
	private int offset, length;

	public IntSlice(final int offset, final int n, final Column table) {
		this(offset, n, table, table.getClass() == IntSlice.class);
	}

	private IntSlice(final int offset, final int n, final Column table, final boolean follow) {
		// Slicing a slice wraps the underlying column and adds both offsets, so for a slice at
		// offset 2, new IntSlice(1, 3, slice) gets offset 3 and length 2.
		super(follow ? ((IntSlice) table).table : table);

		if (offset < 0 || n < offset || n > table.size()) {
			throw new IllegalArgumentException();
		}

		if (follow) {
			this.offset = ((IntSlice) table).offset + offset;
		} else {
			this.offset = offset;
		}

		this.length = n - offset;
	}

	@Override
	protected int mapIndex(final int index) {
		return index + offset;
	}

	@Override
	public int size() {
		return length;
	}
}
