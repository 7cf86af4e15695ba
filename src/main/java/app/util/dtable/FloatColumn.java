/*
 * Stores one named column of floats and converts each value on the way in and out to the int,
 * double, String or Object form the Column interface asks for. Float.NaN stands for a missing
 * value: appendNull adds it, and setString and setObject store it when they get null or text that
 * does not parse. Every accessor passes the row index straight to the FloatList, so range checks
 * are left to that list.
 */
package app.util.dtable;

import app.util.FloatList;

public class FloatColumn implements Column {
	private String name;
	private FloatList data;

	public FloatColumn(final String name) {
		this.name = name;
		this.data = new FloatList();
	}

	public FloatColumn(final String name, final float[] data) {
		this.name = name;
		this.data = new FloatList(data);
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
		// The cast truncates toward zero, so 2.9f gives 2 and -2.9f gives -2, while NaN gives 0.
		return (int) this.data.getFloat(index);
	}

	@Override
	public void setInt(final int index, final int value) {
		this.data.setFloat(index, value);
	}

	@Override
	public float getFloat(final int index) {
		return this.data.getFloat(index);
	}

	@Override
	public void setFloat(final int index, final float value) {
		this.data.setFloat(index, value);
	}

	@Override
	public double getDouble(final int index) {
		return (double) this.data.getFloat(index);
	}

	@Override
	public void setDouble(final int index, final double value) {
		// Narrowing can lose precision, and a double beyond the float range becomes infinity.
		this.data.setFloat(index, (float) value);
	}

	@Override
	public String getString(final int index) {
		return Float.toString(this.data.getFloat(index));
	}

	@Override
	public void setString(final int index, final String value) {
		try {
			float fval = Float.parseFloat(value);
			this.data.setFloat(index, fval);
		} catch (NumberFormatException e) {
			this.data.setFloat(index, Float.NaN);
		} catch (NullPointerException e) {
			this.data.setFloat(index, Float.NaN);
		}
	}

	@Override
	public java.lang.Object getObject(final int index) {
		return this.data.get(index);
	}

	@Override
	public void setObject(final int index, final java.lang.Object value) {
		if (value instanceof Number) {
			this.data.setFloat(index, ((Number) value).floatValue());
		} else if (value == null) {
			this.data.setFloat(index, Float.NaN);
		} else {
			this.setString(index, value.toString());
		}
	}

	@Override
	public void freeze() {
		this.data.lock();
	}

	@Override
	public void appendNull() {
		this.data.append(Float.NaN);
	}

	@Override
	public void trimToSize() {
		this.data.trimToSize();
	}

	@Override
	public Class getType() {
		return float.class;
	}
}
