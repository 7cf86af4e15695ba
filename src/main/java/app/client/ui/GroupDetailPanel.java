/*
 * Edits one group in two modes: setGroup loads either an existing group or an empty form, and
 * keeps a snapshot of the members it was given. The member table is changed through a picker
 * dialog, a remove button and a leader button, and each of them maps sorted view rows back to
 * model rows. Create sends every field to the domain session's addGroup, while Save compares the
 * table with the snapshot and sends only the added and removed usernames. Afterwards the parent's
 * group list is reloaded and the card flips back to it.
 */
package app.client.ui;

import app.client.DomainSession;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.ui.table.SortedTableModel;
import app.util.AppException;
import app.util.UserInputException;
import bd.net.User;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

/**
 * The panel that allows a user to create new groups and edit existing groups.
 * Used within the group management card panel.
 */
public class GroupDetailPanel extends JPanel {
	
	/**
	 * True when the panel was opened to create a group; it decides whether the Create or the Save
	 * button shows.
	 */
	private boolean createMode;
	private String groupName;
	private String groupLeader;
	private String description;
	private int accessLevel;
	private GroupManagementPanel cardPanel;
	private JPanel buttonPanel;
	/**
	 * Order matters: setGroup toggles index 3 (Create) and index 4 (Save) by position.
	 */
	private JButton[] buttons;
	private User currentUser;
	private JXTable memberTable;
	private SortedTableModel tableModel;
	/**
	 * Members as passed to setGroup; saveGroup compares the current table with this set to find
	 * who was added or removed.
	 */
	private Set<User> originalUsers;
	private GroupEditPanel groupInfoPanel;
	
	private UserTableModel memberTableModel;

	public GroupDetailPanel(User user, GroupManagementPanel dcp) {
		cardPanel = dcp;
		currentUser = user;
		initUi();
	}
	
	public void setGroup(boolean createGroupMode, String name, String groupLeader, String description, int accessLevel, List<User> users)
	throws RemoteException {
		createMode = createGroupMode;
		groupName = name;
		this.groupLeader = groupLeader;
		this.description = description;
		this.accessLevel = accessLevel;
		buttons[3].setVisible(createGroupMode);
		buttons[4].setVisible(!createGroupMode);
		// The access level buttons take the doClick of clearFields and fillGroupInfo only while
		// enabled.
		groupInfoPanel.setEditable(true);
		// A separate set, so later table edits leave this baseline alone; duplicate users collapse
		// into one entry.
		originalUsers = new HashSet<User>(users);
		// Clearing first and filling second means that in create mode, where the name is null and
		// fillGroupInfo does nothing, the form ends up blank.
		memberTableModel.clearUsers();
		groupInfoPanel.clearFields();
		fillGroupInfo(users);
		// Fields stay editable only when no group name was given, that is, when a new group is
		// being created.
		groupInfoPanel.setEditable(name==null);
	}
	
	private void initUi() {
		setLayout(new MigLayout("fill", "", "[]10[]"));
		groupInfoPanel = new GroupEditPanel(true);
		add(groupInfoPanel, "span,grow,wrap");
		memberTableModel = new UserTableModel();
		tableModel = new SortedTableModel(memberTableModel);
		memberTable = new JXTable(tableModel);
		memberTable.setSortable(false);
		tableModel.installHeader(memberTable.getTableHeader());
		add(new JScrollPane(memberTable), "span,height 30:5000:5000,w :10000:,wrap");
		buttonPanel = createButtonPanel();
		add(buttonPanel, "span,center");
	}

	private JPanel createButtonPanel() {
		AbstractAction createAction = new AbstractAction("Create") {
			public void actionPerformed(ActionEvent e) {
				// A validation AppException from createGroup skips the reload and the card switch,
				// so the form stays open; a UserInputException from the server only shows a
				// message, so the list still reloads.
				createGroup();
				cardPanel.loadGroups();
				showGroupList();
			}
			
		};
		AbstractAction saveAction = new AbstractAction("Save") {
			public void actionPerformed(ActionEvent e) {
				saveGroup();
				cardPanel.loadGroups();
				showGroupList();
			}
		};
		AbstractAction cancelAction = new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) {
				showGroupList();
			}
		};
		AbstractAction addAction = new AbstractAction("Add Users") {
			public void actionPerformed(ActionEvent e) {
				try {
					UserPickerDialog upd = new UserPickerDialog(cardPanel.getOwnerFrame());
					upd.setSize(DialogUtils.getClampedDialogSize(0.4, 0.2));
					Point point = ((JButton)e.getSource()).getLocationOnScreen();
					// Puts the picker's lower-right corner at the button's upper-left: a button at
					// (800, 600) with a 400 by 200 dialog places the dialog at (400, 400).
					upd.setLocation(point.x-upd.getSize().width, point.y-upd.getSize().height);
					// Blocks until the modal picker closes; on Cancel the list is empty and
					// nothing is added.
					List<User> selectedUsers = upd.selectUsers();
					memberTableModel.addUsers(selectedUsers);
				} catch (RemoteException unlikely) {
					throw new AppException(unlikely);
				}
			}
		};
		
		AbstractAction removeAction = new AbstractAction("Remove Users") {

			@Override
			public void actionPerformed(ActionEvent e) {
				int[] selectedRows = memberTable.getSelectedRows();
				int[] modelBasedRows = new int[selectedRows.length];
				for (int i=0;i<selectedRows.length;++i) {
					// Selected rows are view indices of the sorted table, so each one is mapped to
					// its model index before the lookup.
					modelBasedRows[i] = tableModel.convertRowIndex(selectedRows[i]);
				}
				Set<User> selectedUsers = new HashSet<User>();
				for (int i : modelBasedRows) {
					selectedUsers.add(memberTableModel.getUserAt(i));
				}
				// Collecting the users first and removing them in one call keeps indices from
				// shifting while rows are still being read.
				memberTableModel.removeUsers(selectedUsers);
			}
			
		};
		
		AbstractAction selectLeaderAction = new AbstractAction("Select group leader") {

			@Override
			public void actionPerformed(ActionEvent e) {
				int row1 = memberTable.getSelectedRow();
				// getSelectedRow returns -1 when nothing is selected, which this check turns into
				// a no-op.
				if (row1 < 0 || row1 >= memberTable.getRowCount()) {
					return;
				}
				int selectedRow = tableModel.convertRowIndex(row1);
				User leader = memberTableModel.getUserAt(selectedRow);
				groupInfoPanel.setLeader(leader.getUserName());
			}
			
		};
		buttons = new JButton[] {
				new JButton(addAction),
				new JButton(removeAction),
				new JButton(selectLeaderAction),
				new JButton(createAction),
				new JButton(saveAction),
				new JButton(cancelAction)
		};
		return ButtonBar.createButtonBarFromButtons(buttons, true, 5);
	}

	private void showGroupList() {
		((CardLayout)cardPanel.getLayout()).show(cardPanel, "GroupListPanel");
	}

	private void fillGroupInfo(List<User> users) {
		if (groupName != null) {
			groupInfoPanel.setGroupName(groupName);
			groupInfoPanel.setLeader(groupLeader);
			groupInfoPanel.setDescription(description);
			groupInfoPanel.setAccessLevel(accessLevel);
			memberTableModel.setUsers(users);
		}
	}
	
	private void createGroup() {
		// The groupName field is overwritten even if a check below fails.
		groupName = groupInfoPanel.getGroupName();
		String description = groupInfoPanel.getDescription();
		// Checks run in the order name, members, leader, and the first failure throws; the name is
		// not trimmed, but a leader made only of spaces is rejected.
		if (groupName == null || "".equals(groupName)) {
			throw new AppException("Please specify a group name.");
		}
		if (memberTableModel.getRowCount() <= 0) {
			throw new AppException("Please add one or more users to the group.");
		}
		groupLeader = groupInfoPanel.getLeader();
		if (groupLeader == null || "".equals(groupLeader.trim())) {
			throw new AppException("Please select a group leader.");
		}
		List<String> users = new ArrayList<String>();
		for (int i=0;i<memberTableModel.getRowCount();++i) {
			users.add(memberTableModel.getUserAt(i).getUserName());
		}
		DomainSession rp = DomainSession.forUser(currentUser);
		try {
			rp.addGroup(groupName, users, description, groupInfoPanel.getAccessLevel(), groupLeader);
			showMessage("Group "+groupName+" created successfully");
		} catch (UserInputException e) {
			showMessage("Could not create group. "+e.getMessage());
		} catch (RemoteException e) {
			throw new AppException(e);
		}
	}
	
	private void saveGroup() {
		Set<User> newUsers = new HashSet<User>();
		for (int i=0;i<memberTableModel.getRowCount();++i) {
			newUsers.add(memberTableModel.getUserAt(i));
		}
		// Set differences against the snapshot: original {a, b} and current {b, c} give added {c}
		// and removed {a}.
		Set<User> added = new HashSet<User>(newUsers);
		added.removeAll(originalUsers);
		Set<User> removed = new HashSet<User>(originalUsers);
		removed.removeAll(newUsers);
		String desc = groupInfoPanel.getDescription();
		String gLeader = groupInfoPanel.getLeader();
		int accessLevel = groupInfoPanel.getAccessLevel();
		// The server is called only when members, description, access level or leader differ;
		// description and groupLeader from setGroup must be non-null here, because equals is
		// called on them.
		if (added.size() > 0 || removed.size() > 0
				|| !description.equals(desc) || this.accessLevel != accessLevel
				|| !groupLeader.equals(gLeader)) {
			List<String> addedUsernames = usernames(added);
			List<String> removedUsernames = usernames(removed);
			DomainSession rp = DomainSession.forUser(currentUser);
			try {
				rp.modifyGroupUsers(groupName, desc, gLeader, addedUsernames, removedUsernames);
				showMessage("Group updated successfully");
			} catch (UserInputException e) {
				showMessage("Could not save group changes.  "+e.getMessage());
			} catch (RemoteException e) {
				throw new AppException(e);
			}
		}
	}

	/**
	 * The result follows the collection's iteration order, which for a HashSet is unspecified.
	 */
	private static List<String> usernames(Collection<User> users) {
		List<String> usernames = new ArrayList<String>();
		for (User u : users) {
			usernames.add(u.getUserName());
		}
		return usernames;
	}
	
	private void showMessage(String message) {
		JOptionPane.showMessageDialog(cardPanel.getOwnerFrame(), message);
	}

	/**
	 * Displays the set of existing users and allows the
	 * user to choose one or more.
	 */
	private class UserPickerDialog extends JDialog {
		
		/**
		 * Holds every user returned by listUsers when the dialog was built.
		 */
		private UserTableModel userModel;
		private JTable userTable;
		/**
		 * Set by the buttons; closing through the window's own close control leaves it false, so
		 * the current selection is returned.
		 */
		private boolean cancelled;

		UserPickerDialog(Frame owner) throws RemoteException {
			super(owner);
			buildUi();
		}
		
		private void buildUi() throws RemoteException {
			Box hb = Box.createHorizontalBox();
			userModel = new UserTableModel();
			SortedTableModel stm = new SortedTableModel(userModel);
			userTable = new JTable(stm);
			stm.installHeader(userTable.getTableHeader());
			hb.add(new JScrollPane(userTable));
			DomainSession rp = DomainSession.forUser(currentUser);
			getContentPane().add(hb);
			try {
				// The user list is fetched once, while the dialog is being constructed, so a
				// RemoteException here comes out of the constructor.
				userModel.setUsers(rp.listUsers());
			} catch (UserInputException e) {
				throw new AppException(e);
			}
			Action okAction = new AbstractAction("Ok") {
				public void actionPerformed(ActionEvent e) {
					cancelled = false;
					dispose();
				}
			};
			Action cancelAction = new AbstractAction("Cancel") {
				public void actionPerformed(ActionEvent e) {
					cancelled = true;
					dispose();
				}
			};
			JPanel buttonPanel = ButtonBar.createButtonBar(new Action[] {okAction, cancelAction}, true, 5);
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		}
		
		public List<User> selectUsers() {
			// Modality must be set before showing, so that setVisible blocks until one of the
			// buttons disposes the dialog.
			setModal(true);
			setVisible(true);
			if (cancelled) {
				return new ArrayList<User>(0);
			}
			int[] r = userTable.getSelectedRows();
			List<User> selectedUsers = new ArrayList<User>(r.length);
			for (int i=0;i<r.length;++i) {
				// Maps each view row to its model row, because the sorted view may order users
				// differently from userModel.
				int mr = ((SortedTableModel)userTable.getModel()).convertRowIndex(r[i]);
				selectedUsers.add(userModel.getUserAt(mr));
			}
			return selectedUsers;
		}
		
	}

}
