/*
 * A JXTable that saves column order, visibility, preferred width and model sort keys to
 * table_state.xml in a given directory and restores them. It also reacts to custom event type
 * codes fired by its model. Sort keys are read by loadState but only pushed into a TableSorter
 * model when applySortKeys is called. When the model rebuilds its columns, the current order and
 * visibility are captured first and applied again afterwards. Hidden columns are shown briefly
 * while state is read, so view indices cover them, then hidden again.
 */
package app.ui.table;

import app.ui.ApplicationUi;
import app.util.AppException;
import app.util.XmlUtils;

import java.awt.Component;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ColumnStateTable extends JXTable {
	private static final String ATTR_VISIBLE = "visible";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_WIDTH = "width";
	public static final String TAG_SORTS = "sorts";
	public static final String TAG_SORT = "sort";
	public static final String ATTR_DIRECTION = "direction";
	/**
	 * Type codes the model puts into TableModelEvent.getType(); they differ from INSERT (1),
	 * UPDATE (0) and DELETE (-1), so tableChanged can tell them from the standard types it passes
	 * on to JXTable.
	 */
	public static final int EVENT_COLUMN_ADDED = 2;
	public static final int EVENT_SORT_RESTORE = -2;
	public static final int EVENT_SORT_CHANGED = -3;
	public static final int EVENT_SHOW = 5;
	public static final int EVENT_HIDE = 6;
	public static final int EVENT_AUTO_SHOW = 7;
	public static final int EVENT_AUTO_HIDE = 8;
	/**
	 * Horizontal scroll flag captured before a column rebuild and set again by applyColumnState.
	 */
	private boolean scrollEnabled;
	/**
	 * Stays null until readSortState finds exactly one sorts element.
	 */
	private List<SortKey> sortKeys;

	/**
	 * Set when an added column fits on screen and cleared by consumePendingScroll.
	 */
	private boolean pendingScroll = false;

	/**
	 * Asks the table to reorder its trailing columns into the order of columnNames; it is built
	 * with first row 0, last row -1 and column -1, meaning all columns.
	 */
	public static class SortEvent extends TableModelEvent {
		public List<String> columnNames;

		public SortEvent(TableModel tableModel, List<String> names) {
			super(tableModel, 0, -1, -1, EVENT_SORT_CHANGED);

			this.columnNames = names;
		}
	}

	/**
	 * HIDE_PERMANENT has no case in applyVisibility, so passing it there changes nothing.
	 */
	public enum Visibility {
		SHOW_ALWAYS, HIDE_ALWAYS, /* Show when not empty */
		AUTOMATIC, HIDE_PERMANENT,
	}

	/**
	 * EVENT_SHOW and EVENT_HIDE map to their own ordinals; every other code, EVENT_AUTO_SHOW and
	 * EVENT_AUTO_HIDE included, maps to AUTOMATIC.
	 */
	public static int toVisibilityOrdinal(int code) {
		switch (code) {
		case EVENT_SHOW:
			return Visibility.SHOW_ALWAYS.ordinal();
		case EVENT_HIDE:
			return Visibility.HIDE_ALWAYS.ordinal();
		default:
			return Visibility.AUTOMATIC.ordinal();
		}
	}

	public ColumnStateTable(TableModel tableModel) {
		super(tableModel);
		// With no row sorter, rows stay in model order unless the model sorts them itself, as a
		// TableSorter does.
		setRowSorter(null);
		scrollEnabled = true;
		setHorizontalScrollEnabled(true);
	}

	public void saveState(File settingsDirectory) {
		// The file name is fixed, so each save into the same directory overwrites the previous
		// one.
		File saveFile = new File(settingsDirectory, "table_state.xml");
		boolean complete = false;
		FileOutputStream fos;
		try {
			// If the file cannot be opened, nothing is written and the failure is rethrown
			// unchecked as AppException.
			fos = new FileOutputStream(saveFile);
		} catch (FileNotFoundException e) {
			throw new AppException(e);
		}
		try {
			Document doc = XmlUtils.createDocument("ui_state");
			Element rootElement = doc.getDocumentElement();
			rootElement.appendChild(buildColumnState(doc));
			rootElement.appendChild(buildSortState(doc));
			XmlUtils.writeXml(doc, fos);
			// complete turns true only after the whole document is written; if building or writing
			// throws, the finally block deletes the partial file so loadState does not later read
			// half a document.
			complete = true;
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
			}
			if (!complete) {
				if (saveFile.exists())
					saveFile.delete();
			}
		}
	}

	public void loadState(File settingsDirectory) {
		File saveFile = new File(settingsDirectory, "table_state.xml");
		// A missing file leaves the table unchanged, with no message.
		if (!saveFile.exists()) {
			return;
		}
		FileInputStream fis = null;
		Document doc;
		try {
			fis = new FileInputStream(saveFile);
			doc = XmlUtils.readXml(fis);
		} catch (FileNotFoundException e1) {
			return;
		} catch (SAXException e2) {
			ApplicationUi.getInstance().showMessage("Corrupted file\n" + saveFile.getPath() + ". State is not restored");
			return;
		}
		Element rootElement = doc.getDocumentElement();
		// Columns change at once; sort keys are only stored here and take effect when
		// applySortKeys runs.
		restoreColumnState(rootElement);
		readSortState(rootElement);
	}

	private Element buildColumnState(Document doc) {
		Element columnsRoot = doc.createElement("TableState");
		// temporarily show all fields before obtaining names
		Set<String> shownns = showAllColumns();
		for (int i = 0; i < getColumnCount(); i++) {
			TableColumn column = getColumn(i);
			String name = (String) column.getHeaderValue();
			// showAllColumns returns the names that were hidden, so every column now has a view
			// index and its visibility comes from that set. Example: A shown and B hidden both get
			// written, B with visible="false".
			boolean visible = !shownns.contains(name);
			Element el = doc.createElement("column");
			el.setAttribute(ATTR_NAME, name);
			el.setAttribute(ATTR_VISIBLE, visible ? "true" : "false");
			// The preferred width is what restoreColumnState sets back.
			el.setAttribute(ATTR_WIDTH, Integer.toString(column.getPreferredWidth()));
			columnsRoot.appendChild(el);
		}
		// Hides again the columns shown for the scan, leaving the view as it was.
		hideColumns(shownns);
		return columnsRoot;
	}

	private Element buildSortState(Document doc) {
		Element sortsEl = doc.createElement(TAG_SORTS);
		// Only a TableSorter model has sort state; any other model writes an empty sorts element.
		if (getModel() instanceof TableSorter) {
			TableSorter model = (TableSorter) getModel();
			int sortCount = model.getSortCount();
			for (int i = 0; i < sortCount; i++) {
				Element sortEl = doc.createElement(TAG_SORT);
				sortEl.setAttribute(ATTR_NAME, model.getSortColumnName(i));
				// The direction is stored as the model's integer code and read back with parseInt.
				sortEl.setAttribute(ATTR_DIRECTION, Integer.toString(model.getSortDirection(i)));
				sortsEl.appendChild(sortEl);
			}
		}
		return sortsEl;
	}

	private void readSortState(Element rootElement) {
		if (!(getModel() instanceof TableSorter)) {
			return;
		}
		NodeList list = rootElement.getElementsByTagName(TAG_SORTS);
		// getElementsByTagName searches all descendants; zero or several sorts elements leave
		// sortKeys as it was.
		if (list.getLength() != 1) {
			return;
		}
		sortKeys = new ArrayList<ColumnStateTable.SortKey>();
		Element el = (Element) list.item(0);
		list = el.getElementsByTagName(TAG_SORT);
		for (int i = 0; i < list.getLength(); i++) {
			Element sortEl = (Element) list.item(i);
			String name = sortEl.getAttribute(ATTR_NAME);
			// A sort element without a numeric direction makes parseInt throw
			// NumberFormatException.
			int direction = Integer.parseInt(sortEl.getAttribute(ATTR_DIRECTION));
			SortKey sk = new SortKey();
			sk.column = name;
			sk.direction = direction;
			sortKeys.add(sk);
		}
	}

	/**
	 * Adds each stored key to the model in file order, then fires one data-changed event so the
	 * view redraws in the new order. It does nothing until loadState has read a sorts element.
	 */
	public void applySortKeys() {
		if (!(getModel() instanceof TableSorter))
			return;
		TableSorter model = (TableSorter) getModel();
		if (sortKeys == null)
			return;
		for (SortKey sk : sortKeys) {
			// The model's findColumn maps the saved name to its column index; it is not this
			// table's private findColumn.
			model.addSort(model.findColumn(sk.column), sk.direction);
		}
		model.fireTableDataChanged();
	}

	private void restoreColumnState(Element rootElement) {
		NodeList list = rootElement.getElementsByTagName("TableState");
		// Only the first TableState element is used.
		if (list == null || list.getLength() == 0) {
			return;
		}
		List<ColumnState> cols = new ArrayList<ColumnState>();
		NodeList childNodes = list.item(0).getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Element el = (Element) childNodes.item(i);
			ColumnState cs = new ColumnState();
			cs.name = el.getAttribute(ATTR_NAME);
			// Any value other than the exact string "true" reads as hidden.
			cs.visible = el.getAttribute(ATTR_VISIBLE).equals("true");
			String sWidth = el.getAttribute(ATTR_WIDTH);
			// A missing width attribute reads as an empty string and becomes null, so
			// applyColumnState keeps the current width.
			cs.width = sWidth.isEmpty() ? null : Integer.parseInt(sWidth);
			cols.add(cs);
		}
		applyColumnState(cols);
	}

	/**
	 * The lookup includes hidden columns; an unknown name is ignored.
	 */
	public void setColumnVisible(String name, boolean visible) {
		TableColumnExt col = findColumn(name, true);
		if (col != null)
			col.setVisible(visible);
	}

	/**
	 * With AUTOMATIC, a column holding any non-null value is shown. An empty one is hidden unless
	 * autoShow is true, in which case it keeps its current visibility, so EVENT_AUTO_SHOW can only
	 * ever show a column.
	 */
	public void applyVisibility(String name, Visibility visibility, boolean autoShow) {
		switch (visibility) {
		case SHOW_ALWAYS:
			setColumnVisible(name, true);
			break;
		case HIDE_ALWAYS:
			setColumnVisible(name, false);
			break;
		case AUTOMATIC:
			if (!isColumnEmpty(name)) {
				setColumnVisible(name, true);
			} else {
				if (!autoShow)
					setColumnVisible(name, false);
			}
		}
	}

	public boolean hasColumn(String name) {
		return findColumn(name, false) != null;
	}

	/**
	 * An unknown column counts as empty. Rows are scanned in the model through the column's model
	 * index, so hiding in the view does not affect the result.
	 */
	private boolean isColumnEmpty(String columnName) {
		TableColumnExt col = findColumn(columnName, true);
		if (col == null)
			return true;
		int columnIndex = col.getModelIndex();
		for (int i = 0; i < getModel().getRowCount(); i++) {
			if (getModel().getValueAt(i, columnIndex) != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares header values with equals and returns the first match in view order.
	 */
	private TableColumnExt findColumn(String name, boolean includeHidden) {
		List c = (List) getColumns(includeHidden);
		for (int i = 0; i < c.size(); i++)
			if (((TableColumn) c.get(i)).getHeaderValue().equals(name)) {
				return (TableColumnExt) c.get(i);
			}
		return null;
	}

	/**
	 * Makes every hidden column visible and returns their header names, so view indices cover all
	 * columns; each caller passes the set to hideColumns afterwards to undo this.
	 */
	private Set<String> showAllColumns() {
		Set<String> result = new HashSet<>();
		for (TableColumn col : getColumns(true)) {
			TableColumnExt table_col = (TableColumnExt) col;
			if (!table_col.isVisible()) {
				result.add((String) table_col.getHeaderValue());
				table_col.setVisible(true);
			}
		}
		return result;
	}

	private void hideColumns(Set<String> shownnames) {
		for (String col : shownnames) {
			setColumnVisible(col, false);
		}
	}

	/**
	 * Records order and visibility, but not width, before the model rebuilds its columns; it also
	 * saves the scroll flag that applyColumnState sets back.
	 */
	private List<ColumnState> captureColumnState() {
		scrollEnabled = isHorizontalScrollEnabled();
		List<ColumnState> result = new ArrayList<ColumnState>();
		Set<String> shownNames = showAllColumns();
		for (int i = 0; i < getColumnCount(); i++) {
			TableColumn col = getColumn(i);
			ColumnState s = new ColumnState();
			s.name = (String) col.getHeaderValue();
			s.visible = !shownNames.contains(s.name);
			result.add(s);
		}
		hideColumns(shownNames);
		return result;
	}

	/**
	 * One column's saved settings; a null width means the current width is kept.
	 */
	private static class ColumnState {
		public String name;
		public boolean visible;
		public Integer width;
	}

	/**
	 * Example: the state lists B then A and the table holds A, B and C. B and A are taken out, C
	 * is taken out too, then B and A are added back followed by C, giving B, A, C. Names in the
	 * state that match no column are skipped.
	 */
	private void applyColumnState(List<ColumnState> cols) {
		List<TableColumn> newColumns = new ArrayList<TableColumn>();
		for (int i = 0; i < cols.size(); i++) {
			ColumnState cs = cols.get(i);
			TableColumnExt c = findColumn(cs.name, true);
			if (c == null)
				continue;
			// Removing before re-adding is what sets the order, since addColumn appends at the
			// end.
			removeColumn(c);
			c.setVisible(cs.visible);
			if (cs.width != null)
				c.setPreferredWidth(cs.width);
			newColumns.add(c);
		}
		// Every column left after the listed ones were removed, hidden or not, is taken out here
		// so that it ends up after them.
		List<TableColumn> hiddenColumns = this.getColumns(true);
		for (TableColumn col : hiddenColumns) {
			removeColumn(col);
		}
		for (TableColumn col : newColumns) {
			addColumn(col);
		}
		// Then add back the columns not listed in the state
		for (TableColumn col : hiddenColumns) {
			addColumn(col);
		}
		setHorizontalScrollEnabled(scrollEnabled);
	}

	/**
	 * The listed columns, the model's last ones as a sample table's factor columns, are reordered
	 * into the order of orderedColumns. Other columns keep their positions, also one that shares a
	 * name with a listed column, such as the Quality column and a Quality factor.
	 */
	private void sortColumnsByName(List<String> orderedColumns) {
		Set<String> hidden = showAllColumns();
		int size = this.getColumnCount();
		// Example: with 10 model columns and 3 names, only model columns 7 to 9 take part.
		int first = getModel().getColumnCount() - orderedColumns.size();
		for (int j = 0; j < size - 1; j++) {
			for (int i = j + 1; i < size; i++) {
				if (convertColumnIndexToModel(j) >= first && convertColumnIndexToModel(i) >= first
						&& orderedColumns.indexOf(getColumnName(i)) < orderedColumns.indexOf(getColumnName(j))) {
					// The two moves swap the columns at j and i. Example: view X, Y, Z with j 0
					// and i 2 becomes Z, X, Y after the first move and Z, Y, X after the second.
					moveColumn(i, j);
					moveColumn(j + 1, i);
				}
			}
		}
		hideColumns(hidden);
	}

	/**
	 * Returns the flag and clears it, so only the first call after a fitting column was added sees
	 * true.
	 */
	public boolean consumePendingScroll() {
		boolean result = pendingScroll;
		pendingScroll = false;
		return result;
	}

	/* Returns the index of the first column reaching past the visible right edge, or -1 */
	private int findOverflowColumn() {
		Component parent = getParent();
		if (parent == null || !(parent instanceof JViewport)) {
			return -1;
		}
		Point visibleLeft = ((JViewport) parent).getViewPosition();
		parent = parent.getParent();
		if (parent == null || !(parent instanceof JScrollPane)) {
			return -1;
		}
		// The right edge is the scroll pane's width plus the viewport's horizontal offset.
		// Example: offset 0, width 500 and column widths 200, 200, 200 plus the new one: the sum
		// passes 500 at index 2, which is returned.
		int visibleRight = parent.getWidth() + visibleLeft.x;
		int width = 0;
		// The last column is left out of the sum; after EVENT_COLUMN_ADDED it is the column just
		// appended.
		for (int i = 0; i < getColumns().size() - 1; i++) {
			width += getColumns().get(i).getWidth();
			if (width > visibleRight)
				return i;
		}
		return -1;
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		if (e.getType() == EVENT_COLUMN_ADDED) {
			// The new column is taken to be the model's last one and is appended at the end of the
			// view.
			addColumn(new TableColumnExt(getModel().getColumnCount() - 1));
			int overflowColumn = findOverflowColumn();
			if (overflowColumn != -1) {
				// An added column that would land off screen is moved to where the visible area
				// ends and scrolled into view; otherwise pendingScroll is set for
				// consumePendingScroll to report.
				moveColumn(getColumns().size() - 1, overflowColumn);
				scrollColumnToVisible(overflowColumn);
			} else {
				pendingScroll = true;
			}
		} else if (e.getType() == EVENT_SORT_RESTORE) {
			List<ColumnState> state = captureColumnState();
			// The HEADER_ROW event has type UPDATE, so the recursive call passes it to JXTable,
			// which recreates the columns from the model when it creates columns automatically, as
			// JTable does by default. The state captured just before is then applied again.
			tableChanged(new TableModelEvent((TableModel) e.getSource(), TableModelEvent.HEADER_ROW));
			applyColumnState(state);
		} else if (e.getType() == EVENT_SHOW) {
			int columnIndex = e.getColumn();
			// For these codes the event column is a model index; the column is found by the
			// model's name for it, so that name must equal the header value.
			setColumnVisible(getModel().getColumnName(columnIndex), true);
		} else if (e.getType() == EVENT_HIDE) {
			int columnIndex = e.getColumn();
			setColumnVisible(getModel().getColumnName(columnIndex), false);
		} else if (e.getType() == EVENT_AUTO_SHOW) {
			int columnIndex = e.getColumn();
			applyVisibility(getModel().getColumnName(columnIndex), Visibility.AUTOMATIC, true);
		} else if (e.getType() == EVENT_AUTO_HIDE) {
			int columnIndex = e.getColumn();
			applyVisibility(getModel().getColumnName(columnIndex), Visibility.AUTOMATIC, false);
		} else if (e.getType() == EVENT_SORT_CHANGED) {
			// The model may have rebuilt its columns in the new order, so they are read again as
			// for EVENT_SORT_RESTORE before they are moved.
			List<ColumnState> state = captureColumnState();
			tableChanged(new TableModelEvent((TableModel) e.getSource(), TableModelEvent.HEADER_ROW));
			applyColumnState(state);
			// Events of this type must be SortEvent instances, whose names give the final order of
			// the trailing columns.
			sortColumnsByName(((SortEvent) e).columnNames);
		} else
			super.tableChanged(e);
		return;
	}

	/**
	 * Name and direction of one saved sort, kept in file order.
	 */
	private class SortKey {
		String column;
		int direction;
	}
}
