/*
 * One named column held as an ArrayList of Objects. Typed getters convert on read, and setters
 * store the value boxed. Every read and write goes through view, which starts as the backing list;
 * after freeze it becomes an unmodifiable wrapper, so later set or appendNull calls throw
 * UnsupportedOperationException.
 */
package app.util.dtable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * A `Column` type implementation using an `ArrayList`
 */

public class ArrayTable implements Column {

	private String name;
	private ArrayList<Object> values;

	/**
	 * Only trimToSize bypasses view and uses values directly.
	 */
	private List<Object> view;
	private boolean frozen = false;

	public ArrayTable(String name) {
		this.name = name;
		values = new ArrayList<Object>();
		view = values;
	}

	/* Column implementation */

	@Override
	public int size() {
		return view.size();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getInt(int row) {
		Object o = view.get(row);
		// Numbers are truncated by intValue and strings are parsed; an unparsable string, a null
		// or any other type reads as 0, so a 0 may mean a missing value.
		if (o instanceof Number) {
			return ((Number)o).intValue();
		} else if (o instanceof String) {
			try {
				return Integer.parseInt((String)o);
			} catch (NumberFormatException nfe) {
				return 0;
			}
		} else {
			return 0;
		}
	}

	@Override
	public void setInt(int row, int obs) {
		view.set(row, obs);
	}

	@Override
	public float getFloat(int row) {
		Object o = view.get(row);
		// Unlike getInt, a missing, unparsable or non-numeric value reads as NaN rather than 0.
		if (o instanceof Number) {
			return ((Number)o).floatValue();
		} else if (o instanceof String) {
			try {
				return Float.parseFloat((String)o);
			} catch (NumberFormatException nfe) {
				return Float.NaN;
			}
		} else {
			return Float.NaN;
		}
	}

	@Override
	public void setFloat(int row, float obs) {
		view.set(row, obs);
	}

	@Override
	public double getDouble(int row) {
		Object o = view.get(row);
		if (o instanceof Number) {
			return ((Number)o).doubleValue();
		} else if (o instanceof String) {
			try {
				return Double.parseDouble((String)o);
			} catch (NumberFormatException nfe) {
				return Double.NaN;
			}
		} else {
			return Double.NaN;
		}
	}

	@Override
	public void setDouble(int row, double obs) {
		view.set(row, obs);
	}

	@Override
	public String getString(int row) {
		Object val = view.get(row);
		if (val == null) return null;
		return val.toString();
	}

	@Override
	public void setString(int row, String obs) {
		view.set(row, obs);
	}

	@Override
	public Object getObject(int row) {
		return view.get(row);
	}

	@Override
	public void setObject(int row, Object obs) {
		view.set(row, obs);
	}

	@Override
	public void freeze() {
		if (!frozen) {
			frozen = true;
			view = Collections.unmodifiableList(view);
		}
	}

	@Override
	public void appendNull() {
		view.add(null);
	}

	@Override
	public void trimToSize() {
		// Acts on the backing list rather than view, so it still works after freeze.
		values.trimToSize();
	}

	@Override
	@SuppressWarnings("rawtypes")	
	public Class getType() {
		return Object.class;
	}

}
