/*
 * Shows each dataset as a row with a checkbox bound to its up-selected flag, its directory path,
 * size and description. Each accepted edit writes straight to the dataset and saves its descriptor
 * before the cell-update event fires. setSelected ticks the checkbox through setValueAt, so it
 * gets the same save and event.
 */
package nexus.externaldata;

import java.util.List;

public class ExternalFileTableModel
        extends DataSetTableModel {
    /**
     * The first header is empty because that column holds the checkbox.
     */
    private static final String[] COLUMN_NAMES = new String[]{"", "Name", "Size", "Description"};

    public ExternalFileTableModel(List<ExternalDataSet> list) {
        super(list);
    }

    @Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMN_NAMES[column];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // The Boolean class lets a JTable render and edit column 0 as a checkbox.
        return columnIndex == 0 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the size column is read-only.
        return columnIndex != 2;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Out-of-range rows, such as -1, return null instead of throwing.
        if (rowIndex < 0 || rowIndex > this.entries.size() - 1)
            return null;
        ExternalDataSet dataSet = this.entries.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return dataSet.isUpSelected();
            case 1:
                return dataSet.getDirectoryPath();
            case 2:
                return dataSet.getSize();
            case 3:
                return dataSet.getDescription();
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        if (rowIndex < 0 || rowIndex > this.entries.size() - 1) {
            return;
        }
        ExternalDataSet dataSet = this.entries.get(rowIndex);
        if (columnIndex == 0) {
            // Only the up flag is tied to the checkbox; the down flag is left as it was. A
            // non-Boolean value would fail the cast.
            dataSet.setUpSelected(((Boolean) value).booleanValue());
            dataSet.saveDescriptor();
        } else if (columnIndex == 1) {
            String s = value != null ? value.toString() : null;
            // A blank or null path returns before any save or event, so the cell keeps the old
            // path.
            if (s == null || "".equals(s.trim()))
                return;
            dataSet.setDirectoryPath(s);
            dataSet.saveDescriptor();
        } else if (columnIndex == 3) {
            // A blank description is stored as null rather than as an empty string.
            dataSet.setDescription(value == null || "".equals(value.toString().trim()) ? null : value.toString());
            dataSet.saveDescriptor();
        }
        // Column 2 writes nothing but still fires a cell update.
        this.fireTableCellUpdated(rowIndex, columnIndex);
    }

    @Override
    public void setSelected(int index) {
        this.setValueAt(Boolean.valueOf(true), index, 0);
    }
}
