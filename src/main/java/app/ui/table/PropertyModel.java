/*
 * Keeps an ordered list of named, typed property entries and shows them as a two-column table,
 * with names in column 0 and values in column 1. Entries are found by a linear search on the name.
 * addProperty, addTypedProperty and addChoiceProperty refuse a name that is already present. Edits
 * go through PropertyEntry.setValue, which parses strings, checks types, choices and ranges, and
 * sets the entry's modified flag; those flags can then be listed and cleared. The read-only flag
 * only blocks editing in the table's value column.
 */
package app.ui.table;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * PropertyModel is a table model for editing properties.
 */
public class PropertyModel extends AbstractTableModel implements EditableTableModel, Cloneable {

	private ArrayList<PropertyEntry> properties;
	/**
	 * Only isCellEditable checks this flag; setValue and setValueAt apply values whatever it
	 * holds.
	 */
	private boolean readOnly;

	/**
	 * Creates a new PropertyModel instance.
	 */
	public PropertyModel() {
		properties = new ArrayList<PropertyEntry>(5);
	}

	@Override
	public void setReadOnly(boolean value) {
		this.readOnly = value;
	}

	@Override
	public PropertyModel clone() {
		try {
			// super.clone copies fields shallowly, so the entry list is replaced below with one of
			// cloned entries; otherwise both models would share and edit the same entries. An
			// entry that has both a type and a value is reparsed when cloned, so it comes back
			// marked modified.
			PropertyModel clone = (PropertyModel) super.clone();
			ArrayList<PropertyEntry> list = new ArrayList<PropertyEntry>(properties.size());
			for (int i = 0; i < properties.size(); i++) {
				list.add(properties.get(i).clone());
			}
			clone.properties = list;
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The type comes from the object's class, and PropertyEntry accepts only String, Double,
	 * Integer, Boolean or File types. A duplicate name throws IllegalStateException before
	 * anything is added.
	 */
	public PropertyEntry addProperty(String name, Object object) {
		if (getProperty(name) != null) {
			throw new IllegalStateException(name);
		}
		PropertyEntry entry = new PropertyEntry(name, object);
		properties.add(entry);
		return entry;
	}

	public void addTypedProperty(String name, Class type) {
		if (getProperty(name) != null) {
			throw new IllegalStateException(name);
		}
		PropertyEntry entry = new PropertyEntry(name, type);
		properties.add(entry);
	}

	/**
	 * Unlike addTypedProperty, this makes no duplicate-name check. The row must lie between 0 and
	 * the current size, or the list throws IndexOutOfBoundsException.
	 */
	public void insertTypedProperty(String name, Class type, int row) {
		PropertyEntry entry = new PropertyEntry(name, type);
		properties.add(row, entry);
	}

	public int indexOf(String name) {
		for (int i = 0; i < properties.size(); i++) {
			if (properties.get(i).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public void removeProperty(String name) {
		PropertyEntry entry = getProperty(name);
		if (entry != null) {
			properties.remove(entry);
		}
	}

	public void addChoiceProperty(String name, Object[] list, Object value) {
		if (getProperty(name) != null) {
			throw new IllegalStateException(name);
		}
		PropertyEntry entry = new PropertyEntry(name, list, value);
		properties.add(entry);
	}

	/**
	 * Returns null both for a missing name and for an entry whose value is unset, so callers can't
	 * tell the two cases apart here.
	 */
	public Object getValue(String name) {
		PropertyEntry entry = getProperty(name);
		if (entry == null) {
			return null;
		}
		return entry.getValue();
	}

	/**
	 * A missing name throws, unlike getValue. The result is false when the entry rejects the
	 * value, for example "abc" for a Double entry, a number outside its range, or a value that is
	 * not one of its choices.
	 */
	public boolean setValue(String name, Object value) {
		PropertyEntry entry = getProperty(name);
		if (entry == null) {
			throw new IllegalStateException(name);
		}
		return entry.setValue(value);
	}

	public boolean hasProperty(String name) {
		return (getProperty(name) != null);
	}

	public Class getType(String name) {
		PropertyEntry entry = getProperty(name);
		if (entry == null) {
			throw new IllegalStateException(name);
		}
		return entry.getType();
	}

	public String[] getNames() {
		ArrayList<String> names = new ArrayList<String>(properties.size());
		for (PropertyEntry entry : properties) {
			names.add(entry.getName());
		}
		return names.toArray(new String[0]);
	}

	public Object[] getChoices(String name) {
		PropertyEntry entry = getProperty(name);
		if (entry == null) {
			throw new IllegalStateException(name);
		}
		return entry.getChoices();
	}

	public PropertyEntry getProperty(String name) {
		for (PropertyEntry entry : properties) {
			if (entry.getName().equals(name)) {
				return entry;
			}
		}
		return null;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public void clearAllModified() {
		for (PropertyEntry entry : properties) {
			entry.clearModified();
		}
	}

	public String[] getModifiedNames() {
		ArrayList<String> list = new ArrayList<String>(properties.size());
		for (PropertyEntry entry : properties) {
			if (entry.isModified()) {
				list.add(entry.getName());
			}
		}
		return list.toArray(new String[0]);
	}

	public String[] getUnmodifiedNames() {
		ArrayList<String> list = new ArrayList<String>(properties.size());
		for (PropertyEntry entry : properties) {
			if (!entry.isModified()) {
				list.add(entry.getName());
			}
		}
		return list.toArray(new String[0]);
	}

	public PropertyEntry getPropertyAt(int row) {
		return properties.get(row);
	}

	public String getString(String name) {
		return (String) getValue(name);
	}

	/**
	 * Unboxing throws NullPointerException when the name is missing or its value is null, and
	 * ClassCastException when another type is stored; getInt and getBoolean behave the same way.
	 */
	public double getDouble(String name) {
		return ((Double) getValue(name)).doubleValue();
	}

	public int getInt(String name) {
		return ((Integer) getValue(name)).intValue();
	}

	public boolean getBoolean(String name) {
		return ((Boolean) getValue(name)).booleanValue();
	}

	// TableModel methods............................
	@Override
	public int getRowCount() {
		return properties.size();
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(int col) {
		return (col == 0) ? "name" : "value";
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return (col == 0) ? String.class : Object.class;
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		// Only the value column can be edited, and only while the model is not read-only.
		return (col == 1) && !readOnly;
	}

	@Override
	public Object getValueAt(int row, int col) {
		PropertyEntry entry = properties.get(row);
		return (col == 0) ? entry.getName() : entry.getValue();
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		// A change is announced only when the entry accepts it, so a rejected string such as "x"
		// for an Integer entry leaves both the cell and the listeners untouched.
		PropertyEntry entry = properties.get(row);
		if (col == 1) {
			if (entry.setValue(value)) {
				fireTableCellUpdated(row, col);
			}
		}
	}

	// EditableTableModel methods...................
	@Override
	public Object[] getOptions(int row, int col) {
		// Choices belong to the value column only; null means the value can be anything its type
		// allows.
		if (col != 1) {
			return null;
		}
		return properties.get(row).getChoices();
	}

	@Override
	public boolean isValueEditable(int row, int col) {
		// A name cell always counts as editable here, but a value cell counts only once its entry
		// is marked modified, which a successful set does and clearAllModified undoes.
		return (col == 0) || properties.get(row).isModified();
	}

	public boolean sameAs(PropertyModel model) {
		// Entries are matched by name rather than position, so the same entries in another order
		// still compare equal. The size check stops a model from matching a larger one that
		// contains it. Each pair is compared on name, type identity and value equality.
		if (properties.size() != model.properties.size()) {
			return false;
		}
		for (PropertyEntry entry1 : properties) {
			PropertyEntry entry2 = model.getProperty(entry1.getName());
			if (entry2 == null || !entry1.sameAs(entry2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Every value becomes null, but names, types, choices, ranges and modified flags are kept.
	 */
	public void clearValues() {
		for (PropertyEntry entry : properties) {
			entry.clearValue();
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer(getClass().getName() + "[");
		for (PropertyEntry entry : properties) {
			buf.append(entry.getName());
			buf.append("=");
			buf.append(entry.getValue());
			buf.append(" ");
		}
		buf.append("]");
		return buf.toString();
	}

	private boolean isValid(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof Double) {
			return !((Double) o).isNaN();
		} else {
			return true;
		}
	}
}
