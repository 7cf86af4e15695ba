/*
 * Opens a frame with a TablePanel over an in-memory model whose annotated methods supply the
 * panel's popup menus and button bar. The data is column-major: each inner array is one column, so
 * there are 3 columns and 4 rows. The computed values "even" and "c1only" drive the enabled state
 * of "Print Even" and "C1 print twice". The count field holds the state that Increment changes.
 */
package app.ui.actions;

import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

public class TableDemo {

	public static void main(String[] args) throws Exception {
		AbstractTableModel model = new AbstractTableModel() {

			String[] columnNames = new String[] { "c1", "c2", "c3" };
			String[][] data = new String[][] {
					{ "abc", "def", "ghi", "jkl" },
					{ "bcd", "efg", "hij", "klm" },
					{ "cde", "fgh", "ijk", "lmn" },

			};

			private int count = 0;

			public int getRowCount() {
				// Row count is the length of the first column: 4.
				return data[0].length;
			}

			public int getColumnCount() {
				return data.length;
			}

			@Override
			public String getColumnName(int column) {
				return columnNames[column];
			}

			public Object getValueAt(int row, int col) {
				// Column-major lookup: getValueAt(2, 0) returns data[0][2], "ghi".
				return data[col][row];
			}

			// Receives the clicked column index, so data[r] is the whole column; a header popup on
			// column 1 prints [bcd, efg, hij, klm].
			@ActionAnnotation(label = "Print original",
					args = { TablePanel.KEY_COLUMN },
					menu = TablePanel.KEY_COL_HEADER_MENU)
			public void printRow(int r) {
				System.err.println(Arrays.asList(data[r]).toString());
			}

			@ActionAnnotation(label = "Print selected",
					args = { TablePanel.KEY_COLUMN,
							TablePanel.KEY_SELECTED_ROWS },
					enabledKey = TablePanel.KEY_ANY_SELECTED,
					menu = TablePanel.KEY_COL_HEADER_MENU)
			public void printSelectedCells(int c, int[] rows) {
				for (int i = 0; i < rows.length; i++) {
					// Prints the cells of column c in each selected model row.
					System.err.println(data[c][rows[i]]);
				}
			}

			@ComputedValue(key = "even")
			public boolean isEven() {
				// Recomputed when the panel propagates computed values after a model change.
				return count % 2 == 0;
			}

			@ActionAnnotation(label = "Increment",
					enabledKey = ActionAnnotation.ALWAYS_TRUE,
					menu = TablePanel.KEY_COL_HEADER_MENU)
			public void increment() {
				count++;
				// The change event makes the panel propagate computed values, so "even" and the
				// Print Even action follow the new count.
				fireTableDataChanged();
			}

			@ActionAnnotation(label = "Print Even", enabledKey = "even",
					menu = TablePanel.KEY_COL_HEADER_MENU)
			public void printEven() {
				System.err.println(count + " is even");
			}

			@ActionAnnotation(label = "Print Cell",
					args = { TablePanel.KEY_ROW, TablePanel.KEY_COLUMN },
					enabledKey = ActionAnnotation.ALWAYS_TRUE,
					menu = TablePanel.KEY_CELL_MENU)
			public void printCell(int col, int row) {
				// Args are {ROW, COLUMN}, so the first parameter receives the row and the second
				// the column; row 2, column 0 gives data[0][2], "ghi".
				System.err.println(data[row][col]);
			}

			@ComputedValue(key = "c1only", dependencies = { TablePanel.KEY_COLUMN})
			public boolean isC1Column(int c) {
				// The bounds check covers the Integer.MIN_VALUE start value and the -1 set for
				// header clicks.
				return c >= 0 && c < columnNames.length
						&& columnNames[c].equals("c1");
			}

			@ActionAnnotation(
					label = "C1 print twice",
					args = { TablePanel.KEY_ROW, TablePanel.KEY_COLUMN },
					enabledKey = "c1only",
					menu = TablePanel.KEY_CELL_MENU)
			public void printCellTwice(int col, int row) {
				// Same argument mapping as printCell: data[column][row].
				String val = data[row][col];
				System.err.println(val + val);
			}

			@ActionAnnotation(label = "Print full selection", args = {
					TablePanel.KEY_SELECTED_ROWS, TablePanel.KEY_SELECTED_COLS},
					enabledKey = TablePanel.KEY_ANY_SELECTED,
					menu = TablePanel.KEY_BUTTON_BAR)
			public void printSelection(int[] rows, int[] cols) {
				// Prints one line per selected row, with the selected columns separated by tabs.
				for (int r : rows) {
					for (int c : cols) {
						System.err.print(data[c][r] + "\t");
					}
					System.err.println();
				}
			}
		};

		// Uses the platform's native look and feel before any component is created.
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		JFrame f = new JFrame();
		f.getContentPane().add(new TablePanel(model));
		f.setSize(500, 500);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
	}
}
