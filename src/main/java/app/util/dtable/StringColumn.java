/*
 * Holds one named column of strings and parses or formats them for the numeric accessors,
 * returning 0 for int and NaN for float or double when a cell is null or not a number. Reads and
 * writes go through view, which starts as the values list itself; freeze swaps in a read-only
 * wrapper, so later set or appendNull calls throw UnsupportedOperationException.
 */
package app.util.dtable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StringColumn implements Column {
	private String name;
	private ArrayList<String> values;
	private List<String> view;
	/**
	 * Keeps freeze from wrapping view a second time.
	 */
	private boolean frozen = false;

	public StringColumn(final String name) {
		this.name = name;
		this.values = new ArrayList<>();
		this.view = values;
	}

	@Override
	public int size() {
		return view.size();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getInt(final int index) {
		try {
			return Integer.parseInt(view.get(index));
		} catch (NumberFormatException e) {
			return 0;
		} catch (NullPointerException e) {
			return 0;
		}
	}

	@Override
	public void setInt(final int index, final int value) {
		this.view.set(index, Integer.toString(value));
	}

	@Override
	public float getFloat(final int index) {
		try {
			return Float.parseFloat(view.get(index));
		} catch (NumberFormatException e) {
			return Float.NaN;
		} catch (NullPointerException e) {
			return Float.NaN;
		}
	}

	@Override
	public void setFloat(final int index, final float value) {
		this.view.set(index, Float.toString(value));
	}

	@Override
	public double getDouble(final int index) {
		try {
			return Double.parseDouble(view.get(index));
		} catch (NumberFormatException e) {
			return Double.NaN;
		} catch (NullPointerException e) {
			return Double.NaN;
		}
	}

	@Override
	public void setDouble(final int index, final double value) {
		this.view.set(index, Double.toString(value));
	}

	@Override
	public String getString(final int index) {
		return this.view.get(index);
	}

	@Override
	public void setString(final int index, final String value) {
		this.view.set(index, value);
	}

	@Override
	public java.lang.Object getObject(final int index) {
		return this.view.get(index);
	}

	@Override
	public void setObject(final int index, final java.lang.Object value) {
		if (value == null) {
			// Null stays null rather than becoming the text "null", so getInt and getFloat still
			// treat it as missing.
			this.view.set(index, null);
		} else {
			this.view.set(index, value.toString());
		}
	}

	@Override
	public void freeze() {
		if (!frozen) {
			this.frozen = true;
			view = Collections.unmodifiableList(view);
		}
	}

	@Override
	public void appendNull() {
		this.view.add(null);
	}

	@Override
	public void trimToSize() {
		// Goes to values, not view, since the read-only wrapper has no trimToSize; this still
		// works after freeze.
		this.values.trimToSize();
	}

	@Override
	public Class getType() {
		return String.class;
	}
}
