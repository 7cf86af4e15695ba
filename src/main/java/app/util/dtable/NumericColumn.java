/*
 * Holds a named column of double values in a DoubleList, and each typed getter and setter converts
 * to or from double. Text that is null or does not parse, a null object, and an appended null are
 * all stored as NaN, so missing values are NaN rather than null. Reading an int truncates through
 * a cast, and a NaN read as an int gives 0.
 */
package app.util.dtable;

import app.util.DoubleList;

public class NumericColumn implements Column {

    private String name;
    private DoubleList data;

    public NumericColumn(String name) {
        this.name = name;
        this.data = new DoubleList();
    }

    public NumericColumn(String name, double[] data) {
        this.name = name;
        this.data = new DoubleList(data);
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
    public int getInt(int index) {
        // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
        return (int)data.getValue(index);
    }

    @Override
    public void setInt(int index, int value) {
        data.setValue(index, value);
    }

    @Override
    public float getFloat(int index) {
        return (float)data.getValue(index);
    }

    @Override
    public void setFloat(int index, float value) {
        data.setValue(index, value);
    }

    @Override
    public double getDouble(int index) {
        return data.getValue(index);
    }

    @Override
    public void setDouble(int index, double value) {
        data.setValue(index, value);
    }

    @Override
    public String getString(int index) {
        return Double.toString(data.getValue(index));
    }

    @Override
    public void setString(int index, String value) {
        try {
            double d = Double.parseDouble(value);
            data.setValue(index, d);
        } catch (NumberFormatException | NullPointerException e) {
            data.setValue(index, Double.NaN);
        }
    }

    @Override
    public Object getObject(int index) {
        return data.get(index);
    }

    @Override
    public void setObject(int index, Object value) {
        if (value instanceof Number) {
            data.setValue(index, ((Number)value).doubleValue());
        } else if (value == null) {
            data.setValue(index, Double.NaN);
        } else {
            // Other objects are stored through their text form, so Boolean.TRUE parses "true",
            // fails and is stored as NaN.
            setString(index, value.toString());
        }
    }

    @Override
    public void freeze() {
        data.lock();
    }

    @Override
    public void appendNull() {
        data.appendValue(Double.NaN);
    }

    public void fill(double value) {
        // Appends one value at the end of the list rather than overwriting existing rows.
        data.appendValue(value);
    }

    @Override
    public void trimToSize() {
        data.trimToSize();
    }

    @Override
    public Class getType() {
        // This is the primitive double class, not the Double wrapper.
        return double.class;
    }

}
