package app.ui.table;

import app.ui.ButtonBar;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.table.TableModel;

/**
 * A component for searching through table data. Allows the user to search for
 * a given string within a specified column. Searches can either be stopped when the
 * first match is detected, or matches can be selected.
 *
 */
public class SearchPanel
	extends JPanel
{
	private TableModel model;
	private JTable table;
	private JComboBox modeCombo;
	private JComboBox columnCombo;
	private JTextField termField;
	private JButton findButton;
	private int matchRow,
				column;
	/**
	 * An index into MODES, in order: contains, equals, starts with, ends with.
	 */
	int mode;
	/**
	 * Stored lowercase, because findMatchRow compares it against lowercased cell values.
	 */
	String term;

	/** Constants **/
	private static final String[] MODES =
		{"contains", "equals", "starts with", "ends with"};
	private static final String NOT_FOUND_MESSAGE = "No match found."; 

	/**
	 * SearchPanel constructor. Initializes the search panel to search within
	 * columns for the specified text string.
	 * @param model
	 * @param table
	 */
	public <T extends TableModel> SearchPanel(T model, JTable table)
	{
		this(model, table, null);
	}

	/**
	 * SearchPanel constructor. Initializes the search panel to search within a
	 * specified column for the specified string. If no columns are specified,
	 * columns will be enumerated from the model.
	 * @param model
	 * @param table
	 * @param columns
	 */
	public <T extends TableModel> SearchPanel(T model, JTable table, String[] columns)
	{
		this(model, table, columns, null);
	}

	/**
	 * SearchPanel constructor. Initializes the search panel to search within a
	 * specified column for the specified string. If no columns are specified,
	 * columns will be enumerated from the model.
	 * @param model
	 * @param table
	 * @param columns
	 * @param defaultColumn
	 */
	public <T extends TableModel> SearchPanel(T model, JTable table, String[] columns,
			String defaultColumn)
	{
		this.table = table;
		this.model = model;
		// -1 means the next search starts at row 0.
		matchRow = -1;
		this.buildUi(columns);
		if (defaultColumn != null)
			columnCombo.setSelectedItem(defaultColumn);
	}

	/**
	 * Builds the user interface for the search panel. Allow the user to
	 * input the term to find, the mode (type of search), and to specify the
	 * column to search within.
	 * @param columns
	 */
	private void buildUi(String[] columns)
	{
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setBorder(BorderFactory.createTitledBorder("Search"));

		Box criteria = Box.createHorizontalBox();

		modeCombo = new JComboBox(MODES);
		modeCombo.setPreferredSize(new java.awt.Dimension(100, 25));
		modeCombo.setMaximumSize(new java.awt.Dimension(100, 25));
		modeCombo.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e)
			{
				// Changing the mode, the term or the column resets matchRow, so the next Find
				// starts again at the top.
				matchRow = -1;
			}
		});
		criteria.add(Box.createRigidArea(new java.awt.Dimension(5, 5)));
		criteria.add(modeCombo);

		termField = new JTextField();
		termField.addFocusListener(new FocusListener() {
		String previousText;
		public void focusGained(FocusEvent e)
			{
				previousText = termField.getText();
			}

		public void focusLost(FocusEvent e)
			{
				String currentText = termField.getText();
				if (currentText == null && previousText == null)
					return;
				else if ((previousText == null && currentText != null)
						|| !previousText.equalsIgnoreCase(currentText))
					matchRow = -1;
			}
		});
		termField.setPreferredSize(new java.awt.Dimension(160, 25));
		termField.setMaximumSize(new java.awt.Dimension(160, 25));
		criteria.add(Box.createRigidArea(new java.awt.Dimension(5, 5)));
		criteria.add(termField);

		criteria.add(Box.createRigidArea(new java.awt.Dimension(5, 5)));
		criteria.add(new JLabel("in"));
		columnCombo = new JComboBox(columns != null ? columns : this.columnNames());
		columnCombo.setPreferredSize(new java.awt.Dimension(150, 25));
		columnCombo.setMaximumSize(new java.awt.Dimension(200, 25));
		columnCombo.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e)
			{
				matchRow = -1;
			}
		});
		criteria.add(Box.createRigidArea(new java.awt.Dimension(5, 5)));
		criteria.add(columnCombo);
		criteria.add(Box.createRigidArea(new java.awt.Dimension(5, 5)));
		criteria.add(Box.createRigidArea(new java.awt.Dimension(5, 5)));

		findButton =
			new JButton(new AbstractAction("Find") {
			public void actionPerformed(ActionEvent e)
				{
					findNext();
				}
			});

		// Select buttons are shown only for Selectable models, because selectMatches casts the
		// model to Selectable.
		if (Selectable.class.isAssignableFrom(model.getClass()))
		{
			JButton select =
				new JButton(new AbstractAction("Select") {
				public void actionPerformed(ActionEvent e)
					{
						selectMatches(true);
					}
				});
			JButton add =
				new JButton(new AbstractAction("Add to Selection") {
				public void actionPerformed(ActionEvent e)
					{
						selectMatches(false);
					}
				});
			criteria.add(ButtonBar.create(new JButton[] {findButton, select, add},
				false, 5));
		}
		else
		{
			findButton.setPreferredSize(new java.awt.Dimension(80, 25));
			findButton.setMaximumSize(new java.awt.Dimension(80, 25));
			criteria.add(findButton);
		}
		criteria.add(Box.createHorizontalGlue());
		this.add(criteria);
	}

	/**
	 * Returns an array of all String-class column names in the table model.
	 * @return the column names
	 */
	private String[] columnNames()
	{
		List columns = new ArrayList();
		// Only String columns are listed, because findMatchRow casts each searched value to
		// String.
		for (int i = 0; i < model.getColumnCount(); i++)
			if (String.class.equals(model.getColumnClass(i)))
				columns.add(model.getColumnName(i));

		return (String[])columns.toArray(new String[0]);
	}

	/**
	 * Finds the next occurrence of the specified search term. Returns the
	 * row of the next match, or -1 if no match could be found.
	 * @return the matching row, or -1
	 */
	private int findMatchRow()
	{
		boolean found = false;
		// The search resumes just after the last match. When nothing is found, findNext stores -1,
		// so the next Find wraps to the top.
		int current = matchRow + 1;
		while (current < model.getRowCount() && !found)
		{
			String value = (String)model.getValueAt(current, column);

			// Null and blank cells never match, in any mode.
			if (value == null || "".equals(value.trim()))
			{
				current++;
				continue;
			}

			// Both sides are lowercased, so every mode ignores case.
			value = value.toLowerCase();
			switch (mode)
			{
				case 0:
					found = value.contains(term);
					break;
				case 1:
					found = value.equals(term);
					break;
				case 2:
					found = value.startsWith(term);
					break;
				case 3:
					found = value.endsWith(term);
			}

			if (found)
				break;
			current++;
		}
		return (found ? current : -1);
	}

	/**
	 * Reads search criteria from UI.
	 */
	private void readCriteria()
	{
		column = this.columnIndex(columnCombo.getSelectedItem().toString());
		if (column == -1)
			return;
		mode = modeCombo.getSelectedIndex();
		term = termField.getText();
		if (term == null || "".equals(term))
			return;
		term = term.toLowerCase();
	}

	/**
	 * Selects the next row matching the user's search criteria.
	 */
	private void findNext()
	{
		this.readCriteria();
		matchRow = this.findMatchRow();
		if (matchRow >= 0)
		{
			table.getSelectionModel().setSelectionInterval(matchRow, matchRow);
			// column is a model index, while getCellRect needs a view index.
			this.scrollToCell(matchRow,
				table.convertColumnIndexToView(column));
		}
		else
			JOptionPane.showMessageDialog(
				this.getTopLevelAncestor(), NOT_FOUND_MESSAGE);
	}

	/**
	 * Calls commitSelection() on the table model after selecting all
	 * matches.
	 * @param replace
	 */
	private void selectMatches(boolean replace)
	{
		// Reset first, so the batch always covers the whole table and not just the rows after the
		// last Find.
		matchRow = -1;
		this.readCriteria();
		matchRow = this.findMatchRow();
		if (matchRow >= 0)
		{
			((Selectable)model).setSelecting(replace);
			// The loop ends because each call starts after the previous match, and -1 is returned
			// past the last row.
			while (matchRow >= 0)
			{
				// Column 0 of the model is written as the selection flag, whatever column is being
				// searched.
				model.setValueAt(true, matchRow, 0);
				matchRow = this.findMatchRow();
			}
			((Selectable)model).commitSelection();
		}
		else
			JOptionPane.showMessageDialog(
				this.getTopLevelAncestor(), NOT_FOUND_MESSAGE);
	}

	/**
	 * Returns the index of the specified column in the model.
	 * @param column
	 * @return the column index, or -1
	 */
	private int columnIndex(String column)
	{
		// Compares exact names and returns the first match. Duplicate column names resolve to the
		// lowest index.
		for (int i = 0; i < model.getColumnCount(); i++)
			if (column.equals(model.getColumnName(i)))
				return i;
		return -1;
	}

	/**
	 * Scroll to the given cell, if the table's parent is a viewport.
	 * @param row
	 * @param column
	 */
	private void scrollToCell(int row, int column)
	{
		if (!(table.getParent() instanceof JViewport))
			return;

		JViewport viewport = (JViewport)table.getParent();

		// This rectangle is relative to the table where the
		// northwest corner of cell (0,0) is always (0,0)
		Rectangle rect = table.getCellRect(row, column, true);

		// The location of the viewport relative to the table
		Point pt = viewport.getViewPosition();

		// Translate the cell location so that it is relative
		// to the view, assuming the northwest corner of the
		// view is (0,0)

		rect.setLocation(rect.x - pt.x, rect.y - pt.y);

		// Scroll the area into view
		viewport.scrollRectToVisible(rect);
	}

	/**
	 * Sets the columns in this search panel. Removes columns if they already
	 * exist.
	 * @param columns
	 * @param selected
	 */
	public void setColumns(String[] columns, String selected)
	{
		columnCombo.removeAllItems();
		for (String column : columns)
			columnCombo.addItem(column);
		if (selected != null)
			columnCombo.setSelectedItem(selected);
	}
}
