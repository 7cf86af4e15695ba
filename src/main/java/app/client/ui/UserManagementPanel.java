/*
 * Lists users in a striped, sortable table and uses a CardLayout to switch between that list and
 * the create and edit panels. Both sub-panels receive this panel as their parent, and reloadUsers
 * refreshes the list from the domain session.
 */
package app.client.ui;

import app.client.DomainSession;
import app.ui.ButtonBar;
import app.ui.table.SortedTableModel;
import app.util.AppException;
import app.util.UserInputException;
import bd.net.User;

import java.awt.CardLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * Card panel that lists users and switches to the panels for creating and editing them.
 */
public class UserManagementPanel extends JPanel {

	/**
	 * Backing model behind the sorted view; lookups must use model indices.
	 */
	private UserTableModel userTableModelHolder;

	private UserFormPanel createUserPanel;
	private EditUserDialog editUserPanel;
	private User currentUser;
	private Frame ownerFrame;
	private SortedTableModel tableModel;
	private JXTable userTable;

	/**
	 * Card names; every show() call must use the same string the card was added under.
	 */
	public static final String USER_LIST_PANEL = "UserListPanel";
	public static final String CREATE_USER_PANEL = "CreateUserPanel";
	public static final String EDIT_USER_PANEL = "EditUserPanel";

	public UserManagementPanel(Frame ownerFrame, User user) throws RemoteException {
		this.ownerFrame = ownerFrame;
		init(user);
	}
	
	private void init(User user) throws RemoteException {
		this.currentUser = user;
		buildUi();
		// Must come after buildUi, which creates the table model that reloadUsers fills.
		reloadUsers();
	}
	
	private void buildUi() {
		CardLayout cardLayout = new CardLayout();
		setLayout(cardLayout);
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanel listPanel = new JPanel();
		listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
		add(USER_LIST_PANEL, listPanel);

		AbstractAction addAction = new AbstractAction("Add") {
			public void actionPerformed(ActionEvent e) {
				// Clears the create form so values from a previous entry are not shown.
				createUserPanel.clearFields();
				((CardLayout)getLayout()).show(UserManagementPanel.this, CREATE_USER_PANEL);
			}
		};
		AbstractAction editAction = new AbstractAction("Edit") {
			public void actionPerformed(ActionEvent e) {
				int viewRow = userTable.getSelectedRow();
				// -1 means no row is selected, so Edit does nothing.
				if (viewRow == -1) {
					return;
				}
				// The table is viewed through SortedTableModel, so the view row is mapped back to
				// the model row before the user is read.
				int modelRow = tableModel.convertRowIndex(viewRow);
				editUserPanel.populate(userTableModelHolder.getUserAt(modelRow));
				((CardLayout)getLayout()).show(UserManagementPanel.this, EDIT_USER_PANEL);
			}
		};
		JPanel buttonBar = ButtonBar.createButtonBar(	new Action[] {
													addAction, editAction
												}, false, 1);
		Box hb = Box.createHorizontalBox();
		hb.add(buttonBar);
		listPanel.add(hb);
		
		userTableModelHolder = new UserTableModel();
		tableModel = new SortedTableModel(userTableModelHolder);

		userTable = new JXTable(tableModel);
		// JXTable's own sorting is off; the header is handed to SortedTableModel below instead.
		userTable.setSortable(false);
		userTable.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
		tableModel.installHeader(userTable.getTableHeader());
		hb = Box.createHorizontalBox();
		hb.add(new JScrollPane(userTable));
		listPanel.add(hb);

		createUserPanel = new UserFormPanel(this);
		add(CREATE_USER_PANEL, createUserPanel);

		editUserPanel = new EditUserDialog(this);
		add(EDIT_USER_PANEL, editUserPanel);
	}

	/**
	 * Reloads the user list.
	 * 
	 * @throws RemoteException
	 */
	public void reloadUsers() throws RemoteException {
		// Replaces the whole table contents; a UserInputException from the server is rethrown as
		// AppException, while a RemoteException passes to the caller.
		DomainSession rp = DomainSession.forUser(currentUser);
		try {
			userTableModelHolder.setUsers(rp.listUsers());
		} catch (UserInputException e) {
			throw new AppException(e);
		}
	}

	public Frame getOwnerFrame() {
		return ownerFrame;
	}

}
