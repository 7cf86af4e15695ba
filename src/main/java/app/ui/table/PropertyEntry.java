package app.ui.table;

import java.io.File;

/**
 * A PropertyEntry is for displaying a property - an object that
 * has a name and a value.
 */

public class PropertyEntry implements Cloneable {
	private String name;
	/**
	 * Limited by checkType to String, Double, Integer, Boolean or File. Null for entries built
	 * from a list of choices.
	 */
	private Class type;
	private Object[] choices;
	private Object value;
	private Object maximum;
	private Object minimum;
	private boolean modified;

	public PropertyEntry() {
	}

	public PropertyEntry(String name, Class type) {
		this.name = name;
		checkType(type);
		this.type = type;
	}

	@Override
	public PropertyEntry clone() {
		try {
			PropertyEntry clone = (PropertyEntry) super.clone();
			// When the entry has a type and a value, the value is rebuilt from its string form,
			// which also marks the clone as modified. Otherwise the value is shared as is.
			// The choices array and the range bounds are shared with the original.
			if (type != null && value != null)
				clone.parseValue(value.toString());
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * For creating a PropertyEntry with a list of choices.
	 * The choices array contains all of the valid choices;
	 * the value is only stored if it is one of the choices.
	 */
	public PropertyEntry(String name, Object[] choices, Object value) {
		this.name = name;
		this.choices = choices;
		setChoiceValue(value);
		// setChoiceValue marks the entry as modified, so the flag is reset here to keep the
		// initial value from counting as an edit. A value that is not among the choices leaves the
		// value null.
		modified = false;
	}

	public PropertyEntry(String name, Object value) {
		this.name = name;
		// A null value throws NullPointerException here.
		Class type = value.getClass();
		checkType(type);
		this.type = type;
		this.value = value;
	}

	public void clearModified() {
		modified = false;
	}

	public boolean isModified() {
		return modified;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Class getType() {
		return type;
	}

	public Object[] getChoices() {
		return choices;
	}

	public void setChoices(Object[] choices) {
		this.choices = choices;
	}

	public Object getValue() {
		return value;
	}

	private boolean inRange(Object newValue) {
		// The range applies only when both bounds are set and the value is a Double. The bounds
		// are inclusive, so min 0.0 and max 1.0 accept 1.0.
		if (minimum == null || maximum == null)
			return true;
		if (newValue instanceof Double) {
			Double value = (Double) newValue;
			return ((Double) minimum).compareTo(value) <= 0 && ((Double) maximum).compareTo(value) >= 0;
		}
		else
			return true;
	}

	public void setRange(Object minimum, Object maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public boolean setValue(Object value) {
		// A String is parsed into the entry's type, so "2.5" works for a Double entry. Any other
		// input must be an instance of the type. When the input is rejected the method returns
		// false and the value is unchanged.
		if (choices != null)
			return setChoiceValue(value);
		else {
			Class type = value.getClass();
			checkType(type);
			if (type.equals(String.class)) {
				return parseValue((String) value);
			}
			else if (this.type.isAssignableFrom(type)) { // for subclasses
				if (inRange(value)) {
					this.value = value;
					modified = true;
					return true;
				}
				else
					return false;
			}
			else {
				return false;
			}
		}
	}

	private boolean setChoiceValue(Object value) {
		for (Object choice : choices) {
			if (choice.equals(value)) {
				this.value = value;
				modified = true;
				return true;
			}
		}
		return false;
	}

	// parse the value specified in a String
	private boolean parseValue(String value) {
		try {
			if (type.equals(String.class)) {
				this.value = value;
			}
			else if (type.equals(Double.class)) {
				Double newValue = new Double(value);
				if (inRange(newValue)) {
					this.value = newValue;
				}
				else
					return false;
			}
			else if (type.equals(Integer.class)) {
				this.value = new Integer(value);
			}
			else if (type.equals(Boolean.class)) {
				// Never fails. Any text other than "true" in any case becomes false.
				this.value = new Boolean(value);
			}
			else if (type.equals(File.class)) {
				this.value = new File(value);
			}
			else {
				throw new IllegalStateException();
			}
		} catch (NumberFormatException e) {
			// Text that cannot be parsed, such as "abc" for an Integer entry, is rejected without
			// marking the entry as modified.
			return false;
		}
		modified = true;
		return true;
	}

	private void checkType(Class type) {
		if (type.equals(String.class) || type.equals(Double.class)
						|| type.equals(Integer.class) || type.equals(Boolean.class)
						|| File.class.isAssignableFrom(type))
			return;
		throw new IllegalArgumentException(type.getName());
	}

	public boolean sameAs(PropertyEntry entry) {
		if (!this.name.equals(entry.name) || this.type != entry.type) {
			return false;
		}
		else {
			return this.value == null ? entry.value == null : this.value.equals(entry.value);
		}
	}

	public void clearValue() {
		this.value = null;
	}
}
