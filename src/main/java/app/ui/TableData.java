/*
 * Describes a grid of numeric cells with typed row and column headers, a colour and tooltip per
 * cell, and change listener registration from ChangeListenerRegistry.
 */
package app.ui;

import app.util.ChangeListenerRegistry;

import java.awt.Color;
import java.util.List;

public interface TableData<R,C> extends ChangeListenerRegistry {

    public double getValue(int row, int col);
    public List<C> getColumns();
    public List<R> getRows();
    public C getColumnValue(int col);
    public R getRowValue(int row);
    public int getRowCount();
    public int getColumnCount();
    public Color getColor(int row, int col);
    public String getTooltip(int row, int col);
}
