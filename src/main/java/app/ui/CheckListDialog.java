/*
 * Collects items with their initial check state and original names, then show builds a modal
 * dialog with a two-column table over a snapshot of those items. A check box edit updates both the
 * dialog's checked map and the item. A name edit goes to the item only, so originalNames keeps the
 * names each item had at addItem. Ok, Cancel and the window's close box all end in close, which
 * disposes the dialog and so lets the blocked show call return.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

/**
 * A modal list of items, each with a check box and an editable name. Checking and renaming reach
 * the item at once; Cancel or closing the window calls {@link #close(boolean)} with true, Ok with
 * false, so a subclass can undo or confirm what changed.
 */
public class CheckListDialog {

    /**
     * An item of the list.
     */
    public interface CheckItem {
        String getName();

        void setName(String name);

        void setChecked(boolean checked);
    }

    private final List<CheckItem> items = new ArrayList<CheckItem>();
    /**
     * The dialog's own record of check states, which the table reads; it starts from the value
     * given to addItem, not from the item.
     */
    private final Map<CheckItem, Boolean> checked = new HashMap<CheckItem, Boolean>();
    private final Map<CheckItem, String> originalNames = new HashMap<CheckItem, String>();
    private boolean sorted;
    private JDialog dialog;

    /**
     * With true, items are listed by name, ignoring case, instead of in the order added.
     */
    public void setSorted(boolean sorted) {
        // Takes effect on the next show, and sorting uses the names the items have at that moment.
        this.sorted = sorted;
    }

    public void addItem(CheckItem item, boolean selected) {
        items.add(item);
        checked.put(item, selected);
        // Captured once here, so later renames do not change it.
        originalNames.put(item, item.getName());
    }

    /**
     * The name the item had when it was added.
     */
    public String getOriginalName(CheckItem item) {
        return originalNames.get(item);
    }

    /**
     * The name the item has now, after any edit in the list.
     */
    public String getItemLabel(CheckItem item) {
        return item.getName();
    }

    public boolean isItemChecked(CheckItem item) {
        return Boolean.TRUE.equals(checked.get(item));
    }

    /**
     * Shows the list in a modal dialog below the anchor and returns once it is closed.
     */
    public void show(Component anchor, String title) {
        // A copy, so sorting never reorders items, and items added later do not appear in an open
        // table.
        final List<CheckItem> rows = new ArrayList<CheckItem>(items);
        if (sorted) {
            Collections.sort(rows, new Comparator<CheckItem>() {
                @Override
                public int compare(CheckItem a, CheckItem b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
        }
        // The owner is whatever frame or dialog holds the anchor; when there is none, the dialog
        // gets no owner.
        Window owner = anchor == null ? null : SwingUtilities.getWindowAncestor(anchor);
        if (owner instanceof Frame) {
            dialog = new JDialog((Frame) owner, title, true);
        } else if (owner instanceof Dialog) {
            dialog = new JDialog((Dialog) owner, title, true);
        } else {
            dialog = new JDialog((Frame) null, title, true);
        }
        JTable table = new JTable(new ItemTableModel(rows));
        // Keeps the check box column narrow so the name column takes the remaining width.
        table.getColumnModel().getColumn(0).setMaxWidth(30);
        table.setTableHeader(null);
        dialog.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);

        Action ok = new AbstractAction("Ok") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // Commits a name still being typed, so it reaches the item before close runs.
                stopEditing(table);
                close(false);
            }
        };
        Action cancel = new AbstractAction("Cancel") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel also commits pending text to the item before close(true) runs.
                stopEditing(table);
                close(true);
            }
        };
        dialog.getContentPane().add(ButtonBar.createButtonBar(new Action[] { ok, cancel }, true, 10),
                BorderLayout.SOUTH);
        // Closing the window does nothing by itself; the listener below routes it to close(true)
        // like Cancel, but without committing an edit in progress.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close(true);
            }
        });
        dialog.pack();
        // Placed just below the anchor's left edge when the anchor is on screen; otherwise centred
        // on the owner, or on the screen when there is no owner.
        if (anchor != null && anchor.isShowing()) {
            Point p = anchor.getLocationOnScreen();
            dialog.setLocation(p.x, p.y + anchor.getHeight());
        } else {
            dialog.setLocationRelativeTo(owner);
        }
        // Blocks here, because the dialog is modal, until close disposes it.
        dialog.setVisible(true);
    }

    private static void stopEditing(JTable table) {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }

    /**
     * Closes the dialog; canceled tells whether the user dismissed it rather than confirming.
     */
    public void close(boolean canceled) {
        if (dialog != null) {
            dialog.dispose();
            // Clearing the field makes a second close do nothing.
            dialog = null;
        }
    }

    private class ItemTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        /**
         * Rows are the snapshot built in show, in that order.
         */
        private final List<CheckItem> rows;

        ItemTableModel(List<CheckItem> rows) {
            this.rows = rows;
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        @Override
        public Object getValueAt(int row, int column) {
            CheckItem item = rows.get(row);
            // The check column reads the dialog's map, not the item.
            return column == 0 ? (Object) isItemChecked(item) : item.getName();
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            CheckItem item = rows.get(row);
            if (column == 0) {
                boolean b = Boolean.TRUE.equals(value);
                // Both the map and the item are updated, so the shown state and the item stay in
                // step.
                checked.put(item, b);
                item.setChecked(b);
            } else {
                String name = value == null ? "" : value.toString().trim();
                // an empty name keeps the one the item has
                if (name.length() > 0) {
                    item.setName(name);
                }
            }
            // Repaints the whole row, the check box included.
            fireTableRowsUpdated(row, row);
        }
    }
}
