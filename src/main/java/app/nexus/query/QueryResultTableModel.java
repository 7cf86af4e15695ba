/*
 * A three-column, read-only string table that grows one row at a time as buildResult adds term and
 * sample pairs.
 */
package app.nexus.query;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The rows of a query result: the term, the sample, and the events the sample has in the term's
 * range (empty when it has none).
 */
public class QueryResultTableModel extends AbstractTableModel
{
    private static final String[] COLUMNS = {"Term", "Sample", "Events"};

    private final List<String[]> rows = new ArrayList<String[]>();

    public void addRow(String term, String sample, String events)
    {
        // Each row is stored as an array in COLUMNS order, so getValueAt indexes it directly by
        // column.
        rows.add(new String[]{term, sample, events});
        // Listeners hear of the single new row, so the third row added fires 2 to 2.
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }

    @Override
    public int getRowCount()
    {
        return rows.size();
    }

    @Override
    public int getColumnCount()
    {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column)
    {
        return COLUMNS[column];
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        return rows.get(row)[column];
    }
}
