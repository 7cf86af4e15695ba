/*
 * Stores one named column of ints, converting to and from float, double, String and Object for the
 * Column interface. A missing or unreadable value is stored as 0, so it cannot be told apart from
 * a real zero. removeAt rebuilds the backing list from a copied array instead of changing it in
 * place.
 */
package app.util.dtable;

import app.util.IntArrayList2;

public class IntColumn implements Column {
	private String name;
	private IntArrayList2 data;

	public IntColumn(final String name) {
		this.name = name;
		this.data = new IntArrayList2();
	}

	public IntColumn(final String name, final int[] data) {
		this.name = name;
		this.data = new IntArrayList2(data);
	}

	@Override
	public int size() {
		return data.size();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getInt(final int index) {
		return data.getInt(index);
	}

	@Override
	public void setInt(final int index, final int value) {
		this.data.setInt(index, value);
	}

	@Override
	public float getFloat(final int index) {
		return (float) this.data.getInt(index);
	}

	@Override
	public void setFloat(final int index, final float value) {
		// The cast drops the fraction, so 3.7f stores 3, and NaN stores 0.
		this.data.setInt(index, (int) value);
	}

	@Override
	public double getDouble(final int index) {
		return (double) this.data.getInt(index);
	}

	@Override
	public void setDouble(final int index, final double value) {
		this.data.setInt(index, (int) value);
	}

	@Override
	public String getString(final int index) {
		return Integer.toString(this.data.getInt(index));
	}

	@Override
	public void setString(final int index, final String value) {
		try {
			// Only whole-number text parses, so "3.5" falls through to the catch and stores 0.
			int ival = Integer.parseInt(value);
			this.data.setInt(index, ival);
		} catch (NumberFormatException e) {
			this.data.setInt(index, 0);
		} catch (NullPointerException e) {
			this.data.setInt(index, 0);
		}
	}

	@Override
	public java.lang.Object getObject(final int index) {
		return this.data.get(index);
	}

	@Override
	public void setObject(final int index, final java.lang.Object value) {
		if (value instanceof Number) {
			// intValue truncates, so a Double of 3.9 stores 3.
			this.data.setInt(index, ((Number) value).intValue());
		} else if (value == null) {
			this.data.setInt(index, 0);
		} else {
			this.setString(index, value.toString());
		}
	}

	@Override
	public void freeze() {
		this.data.seal();
	}

	@Override
	public void appendNull() {
		this.data.append(0);
	}

	// Removes the value at the given row, shifting later rows up by one
	public void removeAt(final int loc) {
		// An empty column makes this length -1 and throws NegativeArraySizeException.
		final int[] rest = new int[this.data.size() - 1];
		// i walks every old row (rest.length + 1 of them) while j advances only on kept rows; for
		// size 4 and loc 1, rows 0, 2 and 3 land at 0, 1 and 2. A loc outside the rows overflows
		// rest.
		for (int i = 0, j = 0; i <= rest.length; i++) {
			if (i != loc) {
				rest[j++] = this.data.getInt(i);
			}
		}
		this.data = new IntArrayList2(rest);
	}

	@Override
	public void trimToSize() {
		this.data.trimToSize();
	}

	@Override
	public Class getType() {
		return int.class;
	}
}
