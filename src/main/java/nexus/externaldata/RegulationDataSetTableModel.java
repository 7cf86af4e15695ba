/*
 * Table model listing external data sets one per row, with check boxes for the up and down
 * directions, an editable name and description, and read-only counts. Every edit goes straight to
 * the ExternalDataSet and is written to its descriptor, and a rename also renames the set's
 * directory on disk.
 */
package nexus.externaldata;

import java.util.List;

/**
 * Column order here must match the index cases in getColumnClass, isCellEditable, getValueAt and
 * setValueAt.
 */
class RegulationDataSetTableModel extends DataSetTableModel {

    /**
     * Seven columns: 0 and 1 are the directions, 2 the name, 3 to 5 the counts and 6 the
     * description.
     */
    private String[] columnNames = {"Up", "Down", "Name", "Size", "Up-regulated", "Down-regulated", "Description"};


    public RegulationDataSetTableModel(List<ExternalDataSet> data) {
		super(data);
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex == 0 || columnIndex == 1) {
			return Boolean.class;
		} else if (columnIndex >= 3 && columnIndex <= 5) {
			return Integer.class;
		} else {
			return String.class;
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Editable columns are Up, Down, Name and Description. The three count columns are
		// read-only.
		return columnIndex <= 2 || columnIndex == 6;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// A row index out of range yields null instead of throwing.
		if (rowIndex < 0 || rowIndex > entries.size() - 1) return null;
		ExternalDataSet item = entries.get(rowIndex);
		switch (columnIndex) {
			case 0:
				return item.isUpSelected();
			case 1:
				return item.isDownSelected();
			case 2:
				return item.getDirectoryPath();
			case 3:
				return item.getSize();
			case 4:
				return item.getUpCount();
			case 5:
				return item.getDownCount();
			case 6:
				return item.getDescription();

			default:
				throw new IllegalArgumentException("Invalid columnIndex for External Expression Data");
		}
	}

	@Override
	public void setValueAt(Object value, final int rowIndex, final int columnIndex) {
		// Out-of-range rows are ignored without firing an event.
		if (rowIndex < 0 || rowIndex > entries.size() - 1) return;
		ExternalDataSet item = entries.get(rowIndex);
		if (columnIndex == 0) {
			item.setUpSelected((Boolean) value);
			item.saveDescriptor();
		} else if (columnIndex == 1) {
			item.setDownSelected((Boolean) value);
			item.saveDescriptor();
		} else if (columnIndex == 2) {
			String newName = value != null ? value.toString() : null;
			// A blank name is ignored and fires no update, so a set is never renamed to an empty
			// directory name.
			if (newName == null || "".equals(newName.trim())) return;
			item.setDirectoryPath(newName);
            item.saveDescriptor();
		} else if (columnIndex == 6) {
			// A blank description is stored as null, which saveDescriptor then leaves out of the
			// descriptor.
			String description = value != null && !"".equals(value.toString().trim()) ? value.toString() : null;
			item.setDescription(description);
            item.saveDescriptor();
		}
		// Columns 3 to 5 change nothing here, so setValueAt on them only fires an update.
		fireTableCellUpdated(rowIndex, columnIndex);
	}

	@Override
	public void setSelected(int row) {
		// Marks both directions, writing the descriptor once per column, so the set takes part in
		// the analyses.
		setValueAt(true, row, 0);
		setValueAt(true, row, 1);
	}

}
