/*
 * Describes one table column by its name, its value class and the display value for each row.
 */
package app.util;

/**
 * A column of a table model: its header, its value class and the value shown in each row.
 */
public interface ColumnDescriptor {

    String getName();

    Class getType();

    Object getFormattedItem(int index);
}
