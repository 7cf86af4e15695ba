/*
 * Adapts one fixed value to ColumnDescriptor, giving a constant column of any length.
 */
package app.util;

/**
 * A column that shows the same value in every row. Its class is that of the value, or Object for
 * a null value.
 */
public class NamedValue implements ColumnDescriptor {
    private final String name;
    private final Object value;

    public NamedValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class getType() {
        return value == null ? Object.class : value.getClass();
    }

    @Override
    public Object getFormattedItem(int index) {
        // The index is ignored, so every row, whatever its index, gets the same value.
        return value;
    }
}
