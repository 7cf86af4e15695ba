/*
 * Shows the domain's groups in a table, the members of the selected group in a second table, and
 * swaps to a GroupDetailPanel card to add or edit a group. buildLayout builds both cards and the
 * toolbar. loadGroups then fetches every group through DomainSession into groupsByName and feeds
 * it to groupModel. A selection listener copies the chosen group's "users" list from that map into
 * userModel. Edit reads the selected row back out of the table model and asks the server for the
 * member list before filling the detail card.
 */
package app.client.ui;

import app.client.DomainSession;
import bd.net.Group;
import bd.net.User;
import app.ui.ButtonBar;
import app.ui.table.SortableTableModel;
import app.util.AppException;
import app.util.ArrayUtils;
import app.util.UserInputException;

import java.awt.CardLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * Panel with two CardLayout cards. The first lists groups with the selected group's members below.
 * The second is a GroupDetailPanel for creating or editing a group.
 */
public class GroupManagementPanel extends JPanel {

    private GroupTableModel groupModel;
    private JXTable groupTable;
    private User user;
    /**
     * Group name to info map as returned by listAllGroups, replaced on each loadGroups; its
     * "users" entry is read by the selection listener as the member list.
     */
    private Map<String, Map<String, Object>> groupsByName;
    private UserTableModel userModel;
    private GroupDetailPanel createPanel;
    public static final String groupListCard = "GroupListPanel";
    public static final String createGroupCard = "CreateGroupPanel";
    /**
     * Handed out through getOwnerFrame.
     */
    private JFrame owner;

    public GroupManagementPanel(JFrame owner, User user) throws RemoteException {
        this.owner = owner;
        initialize(user);
    }
    /**
     * buildLayout must run before loadGroups, because loadGroups writes into groupModel, which
     * buildLayout creates.
     */
    private void initialize(User user) throws RemoteException {
        this.user = user;
        buildLayout();
        loadGroups();
    }

    private void buildLayout() {
        // Two cards, named by groupListCard and createGroupCard; the toolbar actions switch to the
        // detail card with CardLayout.show.
        setLayout(new CardLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        add(groupListCard, p);
        // create toolbar
        Action[] buttonActions = new Action[]{
            new AbstractAction("Add") {

                @Override
                public void actionPerformed(ActionEvent e) {// on Create
                    try {
                        // A new group starts with the first flag true, null name, owner and
                        // description, access level 1 and an empty member list; Edit passes false
                        // with values taken from the selected row.
                        createPanel.setGroup(true, null, null, null, 1, new ArrayList<User>());
                        CardLayout cl = (CardLayout) GroupManagementPanel.this.getLayout();
                        cl.show(GroupManagementPanel.this, createGroupCard);
                    } catch (RemoteException ex) {
                        throw new AppException(ex);
                    }
                }
            },
            new AbstractAction("Edit") {

                @Override
                public void actionPerformed(ActionEvent e) {// on edit
                    try {
                        int selectedRow = GroupManagementPanel.this.groupTable.getSelectedRow();
                        // With no row selected, Edit does nothing.
                        if (selectedRow == -1) {
                            return;
                        }
                        // Model columns 0 to 3 are read as name, description, owner and access
                        // level. These positions must stay in step with GroupTableModel.
                        String name = GroupManagementPanel.this.groupTable.getModel().getValueAt(selectedRow, 0).toString();
                        String owner = GroupManagementPanel.this.groupTable.getModel().getValueAt(selectedRow, 2).toString();
                        String description = GroupManagementPanel.this.groupTable.getModel().getValueAt(selectedRow, 1).toString();
                        String level = (String) GroupManagementPanel.this.groupTable.getModel().getValueAt(selectedRow, 3);
                        // The level text is turned into its position in Group.accessLevels, which
                        // setGroup takes as the access level.
                        int accessLevel = ArrayUtils.indexOf(Group.accessLevels, level);
                        // fetchUsers makes a server call for the group's members; a
                        // RemoteException from it or setGroup is rethrown as the unchecked
                        // AppException.
                        GroupManagementPanel.this.createPanel.setGroup(false, name, owner, description, accessLevel, fetchUsers(name));
                        CardLayout cl = (CardLayout) GroupManagementPanel.this.getLayout();
                        cl.show(GroupManagementPanel.this, createGroupCard);
                    } catch (RemoteException ex) {
                        throw new AppException(ex);
                    }
                }
            }};
        JPanel toolbar = ButtonBar.createButtonBar(buttonActions, false, 1);

        {
            Box b = Box.createHorizontalBox();
            b.add(toolbar);
            p.add(b);
        }
        groupModel = new GroupTableModel();
        SortableTableModel wrapper = new SortableTableModel(groupModel);
        groupTable = new JXTable(wrapper);
        // JXTable sorting is turned off.
        groupTable.setSortable(false);
        groupTable.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
        groupTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Keeps the member table in step with the single selected group.
        groupTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events while a selection is still being dragged are ignored; only
                // the settled selection refreshes the members.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                int selectedRow = GroupManagementPanel.this.groupTable.getSelectedRow();
                if (selectedRow == -1) {
                    // Clearing the selection empties the member table.
                    GroupManagementPanel.this.userModel.usernames = new String[0];
                } else {
                    String groupName = GroupManagementPanel.this.groupTable.getModel().getValueAt(selectedRow, 0).toString();
                    Map<String, Object> groupInfo = groupsByName.get(groupName);
                    // The "users" entry must hold a List<String> of member names, or this cast
                    // fails when the value is used.
                    List<String> users = (List<String>) groupInfo.get("users");
                    GroupManagementPanel.this.userModel.usernames = users.toArray(new String[0]);
                }
                // The array is swapped out directly, so the table must be told that all its data
                // changed.
                GroupManagementPanel.this.userModel.fireTableDataChanged();
            }
        });
        wrapper.setTableHeader(groupTable.getTableHeader());

        Box b1 = Box.createHorizontalBox();
        b1.add(new JScrollPane(groupTable));
        p.add(b1);

        p.add(Box.createVerticalStrut(5));

        Box b2 = Box.createHorizontalBox();

        userModel = new UserTableModel();
        SortableTableModel userWrapper = new SortableTableModel(userModel);
        JTable userTable = new JTable(userWrapper);
        b2.add(new JScrollPane(userTable));

        p.add(b2);
        // The detail card gets this panel as its parent; the toolbar actions read createPanel only
        // when clicked, after this assignment.
        createPanel = new GroupDetailPanel(user, this);
        add(createGroupCard, createPanel);
    }

    /**
     * Refetches every group and rebuilds the table rows; both UserInputException and IOException
     * are rethrown as AppException.
     */
    public void loadGroups() {
        DomainSession session = DomainSession.forUser(user);
        try {
            groupsByName = session.listAllGroups();
        } catch (UserInputException ex) {
            throw new AppException(ex);
        } catch (IOException ex) {
            throw new AppException(ex);
        }
        groupModel.setGroupsFromMap(groupsByName);
    }

    public Frame getOwnerFrame() {
        return owner;
    }

    /**
     * Asks the server for the users of the named group; UserInputException becomes AppException,
     * while RemoteException goes to the caller.
     */
    private List<User> fetchUsers(String name) throws RemoteException {
        DomainSession session = DomainSession.forUser(user);
        try {
            return session.listUsers(name);
        } catch (UserInputException ex) {
            throw new AppException(ex);
        }
    }

    /**
     * One-column table of member names; the selection listener replaces usernames as a whole and
     * fires the change.
     */
    private class UserTableModel extends AbstractTableModel {

        String[] usernames;

        @Override
        public int getRowCount() {
            // Before any selection usernames is null, which shows as zero rows.
            return usernames != null ? usernames.length : 0;
        }

        @Override
        public String getColumnName(int columnIndex) {
            return "Username";
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (rowIndex >= 0 && rowIndex < usernames.length) {
                return usernames[rowIndex];
            }
            return null;
        }
    }
}
