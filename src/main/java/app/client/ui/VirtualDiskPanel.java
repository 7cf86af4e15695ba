/*
 * Swing panel for managing virtual disks, laid out as a CardLayout with a list card and create and
 * edit cards. The list card shows each disk's name, quota, used space and notes in a striped table
 * that reads a SortableTableModel wrapped around DiskTableModel. Add, Edit, Refresh and
 * Recalculate work through a DomainSession for the current user. reloadDisks fetches the full disk
 * list and replaces the table's rows, and the constructor calls it once so the panel opens with
 * data.
 */
package app.client.ui;

import app.client.DomainSession;
import bd.net.User;
import bd.net.VirtualDisk;
import app.ui.ButtonBar;
import app.ui.table.SortableTableModel;
import app.util.UserInputException;
import app.util.AppException;
import app.util.TextUtil;

import java.awt.CardLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class VirtualDiskPanel extends JPanel {
    private JXTable diskTable;
    private User currentUser;
    private DiskTableModel diskModel;
    private AddVirtualDiskPanel createPanel;
    private VirtualDiskEditPanel editPanel;
    private SortableTableModel sortedModel;

    // CardLayout card names
    static final String LIST_CARD = "list_disks";
    static final String CREATE_CARD = "creates_disks";
    static final String EDIT_CARD = "edit_disks";

    public VirtualDiskPanel(Frame parent, User currentUser) throws RemoteException {
        this.currentUser = currentUser;
        buildUi();
        // Runs after buildUi because it fills diskModel, which buildUi creates.
        reloadDisks();
    }

    private void buildUi() {
        setLayout(new CardLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel listCard = new JPanel();
        listCard.setLayout(new BoxLayout(listCard, BoxLayout.Y_AXIS));

        AbstractAction createAction = new AbstractAction("Add") {
            public void actionPerformed(ActionEvent e) {
                // Clears the create form before showing it, so values from an earlier entry do not
                // carry over.
                createPanel.clearFields();
                ((CardLayout) getLayout()).show(VirtualDiskPanel.this, CREATE_CARD);
            }
        };
        Action editAction = new AbstractAction("Edit") {
            public void actionPerformed(ActionEvent e) {
                int selectedRow = diskTable.getSelectedRow();
                if (selectedRow == -1) { return; }
                // The table shows the sorted wrapper, so the view row is mapped back to a
                // DiskTableModel index before the disk is read.
                selectedRow = sortedModel.modelIndex(selectedRow);
                VirtualDisk editDisk = diskModel.getDisk(selectedRow);
                editPanel.populate(editDisk);
                ((CardLayout) getLayout()).show(VirtualDiskPanel.this, EDIT_CARD);
            }
        };
        Action refreshAction = new AbstractAction("Refresh") {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The checked RemoteException is wrapped in the unchecked AppException because
                    // actionPerformed cannot throw checked exceptions.
                    reloadDisks();
                } catch (RemoteException ex) {
                    throw new AppException(ex);
                }
            }
        };
        Action recalculateAction = new AbstractAction("Recalculate") {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Asks the server to recompute disk usage, then reloads so the table shows the
                    // new figures.
                    DomainSession.forUser(currentUser).
                        recomputeVirtualDiskSpace();
                    reloadDisks();
                } catch (UserInputException ex) {
                    throw new AppException(ex);
                } catch (RemoteException ex) {
                    throw new AppException(ex);
                }
            }
        };

        JPanel buttonPanel = ButtonBar.createButtonBarFromActions(
                new Action[] { createAction, editAction, refreshAction, recalculateAction }, false, 5);
        listCard.add(buttonPanel);

        diskModel = new DiskTableModel();
        sortedModel = new SortableTableModel(diskModel);
        diskTable = new JXTable(sortedModel);
        // The table's own sorting is turned off; sortedModel gets the table header instead.
        diskTable.setSortable(false);
        diskTable.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
        sortedModel.setTableHeader(diskTable.getTableHeader());
        SizeCellRenderer sizeRenderer = new SizeCellRenderer();
        // Columns are looked up by header text, so these constants must match the entries in
        // DiskTableModel.columnNames.
        diskTable.getColumn(DiskTableModel.QUOTA_COLUMN).setCellRenderer(sizeRenderer);
        diskTable.getColumn(DiskTableModel.USED_SPACE_COLUMN).setCellRenderer(sizeRenderer);
        Box tablePanel = Box.createHorizontalBox();
        tablePanel.add(new JScrollPane(diskTable));
        listCard.add(tablePanel);
        add(LIST_CARD, listCard);

        // The create and edit panels are built after the table exists, each receiving this panel
        // and the current user.
        createPanel = new AddVirtualDiskPanel(this, currentUser);
        add(CREATE_CARD, createPanel);

        editPanel = new VirtualDiskEditPanel(this, currentUser);
        add(EDIT_CARD, editPanel);
    }

    void reloadDisks() throws RemoteException {
        try {
            // Lists every disk for the current user's session; a UserInputException is wrapped,
            // while RemoteException reaches the caller.
            List<VirtualDisk> allDisks = DomainSession.forUser(currentUser).listVirtualDisks();
            diskModel.setDisks(allDisks);
        } catch (UserInputException e) {
            throw new AppException(e);
        }
    }

    private class SizeCellRenderer extends DefaultTableCellRenderer {
        public void setValue(Object value) {
            // A null size is shown as "0", any other value is cast to Long and formatted, so these
            // columns must hold Long values.
            setText(value == null ? "0" : TextUtil.formatSize((Long) value));
        }
    }

    private class DiskTableModel extends AbstractTableModel {
        static final String QUOTA_COLUMN = "Quota";
        static final String USED_SPACE_COLUMN = "Used Space";
        /**
         * Indices 1 and 2 are the size columns, matching getColumnClass and the size renderer.
         */
        private String[] columnNames = {"Disk Name", QUOTA_COLUMN, USED_SPACE_COLUMN, "Notes"};
        private List<VirtualDisk> disks = new ArrayList<VirtualDisk>();

        public int getRowCount() {
            return disks.size();
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public Class getColumnClass(int col) {
            // Long for quota and used space, so SizeCellRenderer gets Long values.
            if (col == 1 || col == 2) return Long.class;
            return String.class;
        }

        public Object getValueAt(int row, int col) {
            VirtualDisk disk = disks.get(row);
            switch (col) {
                case 0:
                    return disk.getName();

                case 1:
                    return disk.getQuota();

                case 2:
                    return disk.getUsedSpace();

                case 3:
                    return disk.getNotes();

                // Columns past Notes have no value.
                default:
                    return null;
            }
        }

        void setDisks(List<VirtualDisk> allDisks) {
            // Stores the given list itself rather than a copy, then tells the table every row may
            // have changed.
            this.disks = allDisks;
            fireTableDataChanged();
        }

        VirtualDisk getDisk(int index) {
            return disks.get(index);
        }
    }

}
