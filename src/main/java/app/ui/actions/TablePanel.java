/*
 * Shows a TableModel through SortedTableModel in a JXTable and turns the model's ActionAnnotation
 * methods into cell and header popup menus plus an optional button bar. initContext builds two
 * ValueContext levels: the base holds the constant "true", selection and ordering values and
 * mutable row and column values; actionContext adds the model's ComputedValue results, and lookups
 * fall through to the base. Listeners on the selection, column model and view model propagate the
 * values they affect, and model changes propagate the computed values. A popup click stores the
 * clicked cell in model coordinates, then shows only the actions enabled at that moment.
 */
package app.ui.actions;

import app.ui.ButtonBar;
import app.ui.ColumnControl;
import app.ui.table.SortedTableModel;
import app.util.ArrayUtils;
import app.util.CollectionUtil;
import app.util.Platform;
import app.util.ValueFunction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * Shows a model through a SortedTableModel. Annotated methods on the model become menu or button
 * actions, bound to actionContext.
 */
public class TablePanel extends JPanel {

	/**
	 * These names are what annotation args and enabledKey refer to; row and column values are
	 * model indices, not view indices.
	 */
	public static final String KEY_COLUMN = "column";
	public static final String KEY_ROW = "row";

	public static final String KEY_SELECTED_ROWS = "selectedRows";
	public static final String KEY_SELECTED_COLS = "selectedCols";
	public static final String KEY_ORDERED_ROWS = "orderedRows";
	public static final String KEY_ORDERED_COLS = "orderedCols";

	public static final String KEY_ANY_SELECTED = "anySelected";
	public static final String KEY_ONE_SELECTED = "oneSelected";

	public static final String KEY_COL_HEADER_MENU = "colHeaderMenu";
	public static final String KEY_CELL_MENU = "cellMenu";

	public static final String KEY_BUTTON_BAR = "buttonBar";

	private TableModel model;
	private SortedTableModel viewModel;
	private JXTable table;
	private Map<String, List<AnnotatedAction>> menus;
	private ValueContext baseContext;
	private ValueContext actionContext;

	public TablePanel(TableModel model) {
		this.model = model;
		this.viewModel = new SortedTableModel(model);

		table = new JXTable(viewModel);
		table.setModel(viewModel);
		table.setTableHeader(table.getTableHeader());
		// JXTable's own sorting is off; row order comes from viewModel, which is attached to the
		// header below.
		table.setSortable(false);

		table.addHighlighter(HighlighterFactory
				.createSimpleStriping(HighlighterFactory.QUICKSILVER));
		viewModel.attachHeader(table.getTableHeader());

		// Must run before bindActions, which binds each action to actionContext.
		initContext();

		menus = ActionBinder.bindActions(model, actionContext);

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Each index is -1 when the point lies outside any column or row.
				int colView = table.getColumnModel().getColumnIndexAtX(
						e.getX());
				int rowView = table.rowAtPoint(e.getPoint());

				if (Platform.isPopupTrigger(e)) {
					if (rowView >= 0) {
						if (colView >= 0) {
							// Stores the clicked cell before the menu is built, so enabled checks
							// and action arguments see this cell.
							setSelectedCell(rowView, colView);
							List<AnnotatedAction> cellMenu = menus
									.get(KEY_CELL_MENU);
							// A model with no cell menu actions yields null here, which
							// showPopupMenu ignores.
							showPopupMenu(cellMenu, e);
						}
					}
				}
			}
		});

		table.getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int colView = ((JTableHeader) e.getSource()).getColumnModel()
						.getColumnIndexAtX(e.getX());

				if (colView != -1) {

					if (Platform.isPopupTrigger(e)) {
						// Header clicks set the row to -1, so actions and computed values see "no
						// row" with a real column.
						setSelectedCell(-1, colView);
						List<AnnotatedAction> actions = menus
								.get(KEY_COL_HEADER_MENU);
						showPopupMenu(actions, e);
					}
				}
			}
		});
		table.setColumnControl(new ColumnControl(table));
		table.setColumnControlVisible(true);

		setLayout(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);

		List<AnnotatedAction> buttons = menus.get(KEY_BUTTON_BAR);
		if (buttons != null) {

			// Looks up each button's enabledKey now, so an unknown key fails during construction
			// with IllegalArgumentException.
			bindDependencies(buttons);
			add(ButtonBar.create(buttons.toArray(new Action[0]), false,
					4), BorderLayout.NORTH);
		}

		table.requestFocus();
	}

	private void bindDependencies(List<AnnotatedAction> buttons) {
		for (AnnotatedAction b : buttons) {
			// Literal "true" is the same string as ALWAYS_TRUE, whose enabled state needs no
			// lookup.
			if (!b.getAnnotation().enabledKey().equals("true")) {
				actionContext.lookup(b.getAnnotation().enabledKey());
			}
		}
	}

	private void initContext() {
		// The root context has no parent, so unknown keys throw here.
		baseContext = new ValueContext(null);
		baseContext.addValues(CollectionUtil
				.toMap(CollectionUtil.pair(
						ActionAnnotation.ALWAYS_TRUE, DependentValue
								.constant(Boolean.TRUE))));
		baseContext.addValues(createSelectionValues());
		baseContext.addValues(createColumnValues());
		baseContext.addValues(createCellValues());

		// bindValues runs before actionValues are added, so a computed value can depend only on
		// base values, not on another computed value.
		actionContext = new ValueContext(baseContext);
		final Map<String, DependentValue> actionValues = ActionBinder
				.bindValues(model, actionContext);
		// Any change to the underlying model, such as Increment firing a data change, recomputes
		// every computed value.
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				DependentValue.propagate(actionValues.values());
			}
		});
		actionContext.addValues(actionValues);

	}

	private Map<String, DependentValue> createSelectionValues() {
		// These functions take no inputs and read the table when propagated.
		final DependentValue.FunctionValue anySelected = DependentValue
				.ofFunction(new ValueSupplier() {
					protected Object compute() {
						return table.getSelectedRowCount() > 0;
					}
				});
		final DependentValue.FunctionValue oneSelected = DependentValue
				.ofFunction(new ValueSupplier() {
					protected Object compute() {
						return table.getSelectedRowCount() == 1;
					}
				});
		final DependentValue.FunctionValue selectedRows = DependentValue
				.ofFunction(new ValueSupplier() {
					protected Object compute() {
						return toModelRows(table.getSelectedRows());
					}
				});

		// Each selection change republishes all three selection values together.
		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {

					public void valueChanged(ListSelectionEvent e) {
						publishValues(anySelected, oneSelected, selectedRows);
					}
				});

		final DependentValue.FunctionValue orderedRows = DependentValue
				.ofFunction(new ValueSupplier() {
					protected Object compute() {
						// Maps every view row to its model row, giving model indices in display
						// order; if model row 2 is shown first, the array starts with 2.
						return toModelRows(ArrayUtils.range(viewModel
								.getRowCount()));
					}
				});

		// Any view model change, including a new sort order, republishes the row order.
		viewModel.addTableModelListener(new TableModelListener() {

			public void tableChanged(TableModelEvent e) {
				publishValues(orderedRows);
			}
		});

		return CollectionUtil.toMap(CollectionUtil.pair(
				KEY_ANY_SELECTED, anySelected), CollectionUtil.pair(
				KEY_ONE_SELECTED, oneSelected), CollectionUtil.pair(
				KEY_SELECTED_ROWS, selectedRows), CollectionUtil.pair(
				KEY_ORDERED_ROWS, orderedRows));
	}

	private Map<String, DependentValue> createColumnValues() {

		final DependentValue.FunctionValue orderedCols = DependentValue
				.ofFunction(new ValueSupplier() {
					protected Object compute() {
						return toModelColumns(ArrayUtils.range(table
								.getColumnCount()));
					}
				});

		final DependentValue.FunctionValue selectedCols = DependentValue
				.ofFunction(new ValueFunction<Object[], Object>() {
					public Object apply(Object[] args) {
						// args[0] is the value of orderedCols, the single dependency listed below.
						if (table.getCellSelectionEnabled()) {
							return toModelColumns(table.getSelectedColumns());
						}
						else {
							// without cell selection all ordered columns count as selected
							return args[0];
						}
					}

				}, CollectionUtil.listOf(new DependentValue[] { orderedCols }));
		// Added, removed or moved columns change the order; selection changes affect only
		// selectedCols; margin changes affect neither.
		table.getColumnModel().addColumnModelListener(
				new TableColumnModelListener() {

					public void columnAdded(TableColumnModelEvent e) {
						publishValues(orderedCols);
					}

					public void columnRemoved(TableColumnModelEvent e) {
						publishValues(orderedCols);
					}

					public void columnMoved(TableColumnModelEvent e) {
						publishValues(orderedCols);
					}

					public void columnMarginChanged(ChangeEvent e) {
					}

					public void columnSelectionChanged(ListSelectionEvent e) {
						publishValues(selectedCols);
					}
				});
		return CollectionUtil.toMap(CollectionUtil.pair(
				KEY_ORDERED_COLS, orderedCols), CollectionUtil.pair(
				KEY_SELECTED_COLS, selectedCols));
	}

	private Map<String, DependentValue> createCellValues() {
		// Integer.MIN_VALUE marks that no cell has been clicked yet.
		DependentValue.MutableValue row = DependentValue
				.mutable(Integer.MIN_VALUE);
		DependentValue.MutableValue col = DependentValue
				.mutable(Integer.MIN_VALUE);

		return CollectionUtil.toMap(
					CollectionUtil.pair(KEY_ROW, row),
					CollectionUtil.pair(KEY_COLUMN, col));
	}

	private void setSelectedCell(int viewRow, int viewCol) {

		// -1 is kept as is, meaning no row or no column, since converting it would fail.
		int modCol = viewCol == -1 ? -1 : table.getColumnModel().getColumn(
				viewCol).getModelIndex();
		int modRow = viewRow == -1 ? -1 : viewModel.toModelRow(viewRow);

		// These keys must resolve to MutableValue; a computed value under "row" or "column" in
		// actionContext would shadow them and the cast would fail.
		DependentValue col = actionContext.lookup(KEY_COLUMN);
		DependentValue row = actionContext.lookup(KEY_ROW);

		((DependentValue.MutableValue)col).setValue(modCol);
		((DependentValue.MutableValue)row).setValue(modRow);
		// Both are propagated in one call after both are set, so dependents never see a new column
		// with an old row.
		DependentValue.propagate(CollectionUtil.setOf(row, col));
	}

	private void publishValues(DependentValue... values) {
		DependentValue.propagate(Arrays.asList(values));
	}

	private int[] toModelColumns(int[] viewCols) {
		int[] result = new int[viewCols.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = table.convertColumnIndexToModel(viewCols[i]);
		}
		return result;
	}

	private int[] toModelRows(int[] viewRows) {
		int[] result = new int[viewRows.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = viewModel.toModelRow(viewRows[i]);
		}
		return result;
	}

	private void showPopupMenu(List<AnnotatedAction> actions, MouseEvent e) {
		if (actions != null) {
			JPopupMenu popup = new JPopupMenu();
			for (AnnotatedAction a : actions) {
				// Rebinding on each popup makes the enabled state reflect the current context;
				// disabled actions are left out rather than shown greyed.
				a.bindContext(actionContext);
				if (a.evaluateEnabled()) {
					popup.add(new JMenuItem(a));
				}
			}

			popup.setBorderPainted(true);
			popup.show((Component) e.getSource(), e.getX(),
					e.getY());
		}
	}

	/**
	 * Adapts a no-argument compute method to ValueFunction, ignoring any argument values.
	 */
	private static abstract class ValueSupplier implements
			ValueFunction<Object[], Object> {

		protected abstract Object compute();

		public Object apply(Object[] args) {
			return compute();
		}
	}
}
