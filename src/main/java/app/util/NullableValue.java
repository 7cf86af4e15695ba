/*
 * Holds a single value that is null, an Integer, a Float or a String. The typed getters return a
 * default (0 or "") for null and throw IllegalArgumentException when the stored type differs.
 * asString and toString format any of the three types through valueToString.
 */
package app.util;

public class NullableValue {
	
	private Object value;
	
    public NullableValue() {
        this.value = null;
	}

	public NullableValue(Float value) {
		this.value = value;
	}
	
	public NullableValue(Integer value) {
		this.value = value;
	}

	public NullableValue(String value) {
		this.value = value;
	}

	/**
	 * Null text gives a null value whatever type is passed; only the String, Integer and Float
	 * classes are accepted, and any other class throws.
	 */
	public NullableValue(String value, Class type) {
        if (value == null) {
            this.value = null;                
        } else {
            if (type == String.class) {
                this.value = value;            	
            } else if (type == Integer.class) {
                this.value = TextUtil.toInt(value);
            } else if (type == Float.class) {
                this.value = TextUtil.toFloat(value);
            } else {
                throw new IllegalArgumentException("unknown class");
            }
        }
	}

    public boolean isNull() {
        return value == null;
    }

	public Object getValue() {
		return value;
	}

	public int getInt() {
        // Null reads as 0, so use isNull to tell a missing value from a stored zero.
        if (value == null) {
            return 0;
        } else {
    		if (value instanceof Integer) {
    			return (Integer) value;
    		} 
    		throw new IllegalArgumentException("value is not integer");
        }
	}
	
	public String getString() {
	    if (value == null) {
	        // Null reads as the empty string, the same as asString.
	        return "";
        } else {
            if (value instanceof String) {
                return (String) value;
            } 
            throw new IllegalArgumentException("value is not string");
            
        }
	}

	public float getFloat() {
        if (value == null) {
            return 0;
        } else {	
            if (value instanceof Float) {
                return (Float) value;
            } 
            throw new IllegalArgumentException("value is not float");
	    }
	}

	public String asString() {
		return valueToString(value);
	}

	/** Return string representation of a short value. */
	public static String valueToString(Object value) {
		// For example, Integer 42 gives "42" and Float 1.5f gives "1.5"; any other type throws
		// IllegalArgumentException.
		if (value == null) {
			return "";
		} else if (value instanceof String) {
			return (String)value;
		} if (value instanceof Integer) {
			return Integer.toString((Integer)value);
		} if (value instanceof Float) {
			return Float.toString((Float)value);
		} else {
			throw new IllegalArgumentException("type not supported");
		}
	}
	
	public String toString() {
	    return valueToString(value);
	}
}
