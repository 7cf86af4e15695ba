/*
 * Extends the SwingX column control button of a JXTable so that its popup carries extra check
 * items and actions. It also reports columns the user shows or hides, and columns dropped from the
 * table for good. The items and actions come from two hooks that getAdditionalActions asks lazily
 * when populatePopup consults it, and a flag keeps them out of the fill done in the superclass
 * constructor. A column model listener keeps a full column list, so that a real removal can be
 * told apart from hiding.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.action.AbstractActionExt;
import org.jdesktop.swingx.event.TableColumnModelExtListener;
import org.jdesktop.swingx.table.ColumnControlButton;

/**
 * The column control of a table: its popup lists a check item per column to show or hide it, and
 * below them the extra check items and actions a subclass adds through {@link #createItems()}
 * and {@link #createActions()}. Each of the two is asked once. {@link #onColumnChanged} hears of
 * every column the user shows or hides.
 */
public class ColumnControl extends ColumnControlButton {

    private static final long serialVersionUID = 1L;

    /**
     * A check item of the popup. A click calls {@link #onToggle(boolean)}; {@link #setChecked}
     * changes the check mark without calling it.
     */
    public abstract static class ColumnControlItem extends AbstractActionExt {
        private static final long serialVersionUID = 1L;

        /**
         * True only while setChecked runs, so that itemStateChanged can tell a change made by
         * code.
         */
        private boolean quiet;

        public ColumnControlItem(String label) {
            super(label);
            // Makes the action a toggle whose selected state the popup shows as a check mark.
            setStateAction();
        }

        public abstract void onToggle(boolean selected);

        public void setChecked(boolean checked) {
            quiet = true;
            try {
                setSelected(checked);
            } finally {
                quiet = false;
            }
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            // A menu item built for the popup takes on the check mark the item already has; that
            // is no toggle.
            boolean toggled = (e.getStateChange() == ItemEvent.SELECTED) != isSelected();
            // Runs after toggled has been taken, because the superclass sets the selected state
            // from the event, and after that the two would always match.
            super.itemStateChanged(e);
            if (!quiet && toggled) {
                onToggle(e.getStateChange() == ItemEvent.SELECTED);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A check item answers through itemStateChanged, which the menu item calls on a click.
        }
    }

    /**
     * A column of the popup as an item of a {@link CheckListDialog}: checking it shows the column,
     * and its name is the column's label in the popup.
     */
    public static class ColumnVisibilityItem implements CheckListDialog.CheckItem {
        private final ColumnVisibilityAction action;

        public ColumnVisibilityItem(ColumnVisibilityAction action) {
            this.action = action;
        }

        @Override
        public String getName() {
            return action.getName();
        }

        @Override
        public void setName(String name) {
            action.setName(name);
        }

        public void restoreName(String name) {
            setName(name);
        }

        @Override
        public void setChecked(boolean checked) {
            action.setSelected(checked);
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    /**
     * Filled on first use from createItems and createActions and then kept, so each hook runs once
     * per control.
     */
    private List<ColumnControlItem> items;
    private List<Action> actions;
    // false while the button's own constructor fills the popup, before the hooks may be asked
    private boolean ready;
    // all columns, hidden ones included, as last seen; tells which column a removal took
    private List<TableColumn> knownColumns;

    public ColumnControl(final JXTable table) {
        super(table);
        // The snapshot includes hidden columns, so hiding a column leaves it in the list and the
        // removal handler can tell the two cases apart.
        knownColumns = table.getColumns(true);
        table.getColumnModel().addColumnModelListener(new TableColumnModelExtListener() {
            @Override
            public void columnPropertyChange(PropertyChangeEvent event) {
            }

            @Override
            public void columnAdded(TableColumnModelEvent e) {
                knownColumns = table.getColumns(true);
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
                // Hiding a column also fires a removal, but a hidden column is still listed; a
                // rebuild after a structure change removes columns whose names the model still has.
                List<TableColumn> current = table.getColumns(true);
                for (TableColumn column : knownColumns) {
                    // A column counts as removed only when it has left the full list and the table
                    // model has no column whose name equals its header value. For example, after a
                    // rebuild with the same names, nothing is reported.
                    if (!current.contains(column) && !hasModelColumn(table, column.getHeaderValue())) {
                        ColumnControl.this.columnRemoved(column);
                    }
                }
                // Updated after the loop so that the next removal is compared against this state.
                knownColumns = current;
            }

            @Override
            public void columnMoved(TableColumnModelEvent e) {
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) {
            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
            }
        });
        // populatePopup rebuilds the popup with the column items and, now that ready is true, the
        // entries from the hooks.
        ready = true;
        populatePopup();
    }

    /**
     * The check items to add below the column list; none unless overridden.
     */
    protected List<ColumnControlItem> createItems() {
        return Collections.emptyList();
    }

    /**
     * The actions to add at the end of the popup; none unless overridden.
     */
    protected List<Action> createActions() {
        return Collections.emptyList();
    }

    /**
     * Called after the user showed or hid the column through its check item; does nothing unless
     * overridden.
     */
    protected void onColumnChanged(TableColumn column) {
    }

    @Override
    protected ColumnVisibilityAction createColumnVisibilityAction(final TableColumn column) {
        return new ColumnVisibilityAction(column) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A click; itemStateChanged has shown or hidden the column already.
                onColumnChanged(column);
            }
        };
    }

    /**
     * Compares each model column name with equals against the header value, which is an Object.
     * The table model must not return a null column name.
     */
    private static boolean hasModelColumn(JXTable table, Object name) {
        for (int i = 0; i < table.getModel().getColumnCount(); i++) {
            if (table.getModel().getColumnName(i).equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called after the column was taken out of the table (not merely hidden) and the model has no
     * column of its name any more; does nothing unless overridden.
     */
    protected void columnRemoved(TableColumn column) {
    }

    @Override
    protected List<Action> getAdditionalActions() {
        // Starts from the superclass's own additional actions, so those come first in the list.
        List<Action> all = new ArrayList<Action>(super.getAdditionalActions());
        if (ready) {
            if (items == null) {
                // Copied into a new list, so the control keeps its own list whatever the hook
                // returns.
                items = new ArrayList<ColumnControlItem>(createItems());
            }
            if (actions == null) {
                actions = new ArrayList<Action>(createActions());
            }
            // Items are added before actions, so the popup ends with the check items and then the
            // actions.
            all.addAll(items);
            all.addAll(actions);
        }
        return all;
    }
}
