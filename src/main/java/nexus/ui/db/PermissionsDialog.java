/*
 * Shows a modal table in which each group gets exactly one of three access levels (visible and
 * download, only visible, not visible), picked through radio buttons. showDialog loads the groups
 * and starting levels into PermissionsTableModel, then blocks until Done or Cancel disposes the
 * dialog. The Done and Cancel actions set the shared cancelled flag, and showDialog reads it to
 * return either null or the model's three name sets. RadioCellEditor draws and edits every Boolean
 * column. Each click writes the clicked column number into the model as that group's level.
 */
package nexus.ui.db;

import bd.net.Group;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.util.Triple;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class PermissionsDialog extends JDialog {

	private RadioCellEditor radioEditor;
	private PermissionsTableModel model;
	/**
	 * Read by showDialog after the modal dialog closes; only the Done action sets it to false.
	 */
	private boolean cancelled = true;

	public PermissionsDialog(Frame frame) {
		super(frame);
		setTitle("Change Permissions");
		buildContent();
		pack();
		DialogUtils.centerWindowOver(frame, this);
	}

	private void buildContent() {
		radioEditor = new RadioCellEditor();
		model = new PermissionsTableModel();
		// At this point the model has no rows yet, because rows are loaded later in showDialog, so
		// the column widths come from the header texts alone.
		JTable table = configureTable(new JTable(model), model);
		// Columns 1 to 3 report Boolean.class, so this one object both draws and edits every level
		// cell; column 0 keeps the default String renderer.
		table.setDefaultRenderer(Boolean.class, radioEditor);
		table.setDefaultEditor(Boolean.class, radioEditor);
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		getContentPane().add(new JScrollPane(table));
		getContentPane().add(ButtonBar.createButtonBar(new Action[] {new AbstractAction("Done") {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Cleared before dispose so that showDialog, which is still blocked in setVisible,
				// sees a confirmed result once dispose returns.
				cancelled = false;
				dispose();
			}			
		}, new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent evt) {
				cancelled = true;
				dispose();
			}
		}}, true, 5));
	}

	private JTable configureTable(JTable table, AbstractTableModel model) {
		table.setModel(model);
		int padding = 5;
		// Each column's preferred width is the widest of its header and every cell's rendered
		// preferred width.
		for (int col = 0; col < table.getColumnCount(); col++) {
			TableColumn column = table.getColumnModel().getColumn(col);
			int width = 0;
		
			TableCellRenderer renderer = column.getHeaderRenderer();

			if (renderer == null) {
				renderer = table.getTableHeader().getDefaultRenderer();
			}

			Component comp = renderer.getTableCellRendererComponent(table,
					column.getHeaderValue(), false, false, 0, 0);
			width = comp.getPreferredSize().width;

			for (int row = 0; row < table.getRowCount(); row++) {
				comp = table.getCellRenderer(row, col)
						.getTableCellRendererComponent(table,
								table.getValueAt(row, col), false, false,
								row, col);
				width = Math.max(width, comp.getPreferredSize().width);
			}
			// The padding is added on both sides, e.g. a header 120 px wide with cells of 40 px
			// gives a preferred width of 120 + 10 = 130.
			column.setPreferredWidth(width + (2 * padding));
		}

		// Left-align headers
		((DefaultTableCellRenderer)table.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.LEFT);
		// Fixed column order keeps view column indices equal to the model's level numbers, which
		// getValueAt and setValueAt rely on.
		table.getTableHeader().setReorderingAllowed(false);
		return table;
	}

	public Triple<Set<String>, Set<String>, Set<String>> showDialog(List<Group> groups, List<String> defaultVisibleAndDownload, List<String> defaultVisibleOnly) {
		model.loadGroups(groups, defaultVisibleAndDownload, defaultVisibleOnly);
		setModal(true);
		// Reset on every call so that closing the window from its frame, which runs neither
		// action, counts as a cancel.
		cancelled = true;
		// Because the dialog is modal, setVisible blocks here until Done or Cancel calls dispose.
		setVisible(true);
		if (cancelled) {
			return null;
		} else {
			return model.buildResult();
		}
	}

	/**
	 * Serves as both renderer and editor for the level columns. The JCheckBox handed to the
	 * superclass is not what the user sees: the table gets rendererButton for display and
	 * editorButton for editing. A single renderer button is reused for every cell and reset from
	 * the cell value each time.
	 */
	private static class RadioCellEditor extends DefaultCellEditor implements ItemListener, TableCellRenderer
	{
		JRadioButton editorButton = new JRadioButton("");
		JRadioButton rendererButton = new JRadioButton("");
		boolean toggled = false;

		RadioCellEditor() {
			super(new JCheckBox());
			editorButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Ends editing on the click itself, so the table calls setValueAt right away
					// instead of waiting for focus to leave the cell.
					fireEditingStopped();			
				}
			});
			this.editorButton.setHorizontalAlignment(SwingConstants.CENTER);
			this.rendererButton.setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Unboxing needs a non-null Boolean; getValueAt always returns one for columns 1 to 3.
			rendererButton.setSelected((Boolean)value);
			return rendererButton;
		}	

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// A null cell value yields no editor component.
			if (value == null) return null;
			editorButton.setSelected((Boolean)value);
			return editorButton;
		}

		@Override
		public Object getCellEditorValue() {
			return editorButton.isSelected();
		}

		@Override
		public void itemStateChanged(ItemEvent evt) {
			System.out.println("Processing " + evt.getStateChange());
			System.out.println("  state " + evt.paramString());
			System.out.println("  " + evt.getStateChange());
			toggled = !toggled;
			if (toggled) {
				super.fireEditingStopped();
			}
		}
	}

	private static class PermissionsTableModel extends AbstractTableModel {

		// Data
		List<String> rows; // List of row names
		/**
		 * Maps a group name to its level, which is the number of the selected column (1, 2 or 3).
		 */
		Map<String, Integer> levels = new HashMap<String, Integer>();

		/**
		 * Levels match the column indices:
		 * 1: visible and download
		 * 2: only visible
		 * 3: not visible
		 */
		Triple<Set<String>, Set<String>, Set<String>> buildResult() {
			// Groups whose level is missing or outside 1 to 3 are left out of all three sets.
			Set<String> visibleAndDownload = new HashSet<String>();
			Set<String> notVisible = new HashSet<String>();
			Set<String> onlyVisible = new HashSet<String>();
			
			for (String name: levels.keySet()) {
				Integer level = levels.get(name);
				if (level == null)
					continue;
				if (level == 1) {
					visibleAndDownload.add(name);
				} else if (level == 2) {
					onlyVisible.add(name);
				} else if (level == 3) {
					notVisible.add(name);
				}
			}
			
			// Order of the result: first visible-and-download, second not-visible, third
			// only-visible.
			return Triple.of(visibleAndDownload, notVisible, onlyVisible);
		}

		public PermissionsTableModel() {
			rows = new ArrayList<String>();
		}

		public void loadGroups(List<Group> groups, List<String> defaultVisibleAndDownload, List<String> defaultVisibleOnly) {
			rows.clear();
			for (Group g: groups) {
				rows.add(g.name);
				// A group in both default lists is treated as only-visible, because that check
				// runs first; a group in neither list gets level 3. For example, a group listed
				// only in defaultVisibleAndDownload gets level 1.
				levels.put(g.name, defaultVisibleOnly.contains(g.name) ? 2 : (defaultVisibleAndDownload.contains(g.name) ? 1 : 3));
			}
			fireTableDataChanged();
		}

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return 4;
		}

		@Override
		public Class getColumnClass(int column) {
			if (column == 0) {
				return String.class;
			} else {
					return Boolean.class;
			}		
		}

		@Override
		public String getColumnName(int column) {
			if (column == 0) {
				return "Group";
			} else if (column == 1) {
				return "Visible and Download";
			} else if (column == 2) {
				return "Only Visible";
			} else if (column == 3) {
				return "Not Visible";
			} else {
				throw new IndexOutOfBoundsException("ColumnIndex " + column + " in PermissionsTableModel does not exist.");
			}		
		}

		@Override
		public Object getValueAt(int row, int column) {
			String groupName = rows.get(row);
			Integer lev = levels.get(groupName);
			// A row with no stored level shows column 2 as selected.
			int level = lev == null ? 2: lev;
			if (column == 0) {
				return groupName;
			} else {
				// Exactly one of columns 1 to 3 is true per row, which makes the cells behave as a
				// radio group.
				return column == level;
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Only the group name column is read-only.
			return column != 0;
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			String groupName = rows.get(row);
			// The edited value is ignored. Editing any level cell makes that column the group's
			// level, and refreshing the row clears the other two buttons.
			levels.put(groupName, column);
			fireTableRowsUpdated(row, row);
		}		

	}

}
