/*
 * Shows the groups the session's user belongs to in a sortable table, with a button bar for
 * creating, refreshing and joining groups and for reviewing access requests. refreshRequests pulls
 * groups from the DomainSession in client into GroupTableModel, which TableSorter wraps for the
 * JXTable. It also recolours the requests button. A click on a group name opens a members dialog,
 * and the popup trigger on an access key offers a copy. A null client makes refresh, join and
 * review do nothing, while showMembers and createGroup log in and open their own session.
 */
package nexus.ui.db;

import app.client.DomainSession;
import app.client.LoginManager;
import app.client.ui.AccessRequestPanel;
import app.client.ui.GroupEditPanel;
import app.client.ui.JoinGroupDialog;
import app.client.ui.GroupTableModel;
import app.framework.ProductInfo;
import bd.net.Group;
import bd.net.User;
import app.ui.ApplicationUi;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.ui.table.TableDialog;
import app.ui.table.BaseCellRenderer;
import app.ui.table.TableSorter;
import app.util.UserInputException;
import app.util.MouseUtils;
import app.util.AppException;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class GroupPanel extends JPanel {
	/**
	 * Set by the Create and Cancel actions inside the modal create dialog and read by createGroup
	 * once setVisible returns; true means no group is created.
	 */
	private boolean cancelled = true;
	/**
	 * May be null until setUser supplies a session; the constructor skips the first load in that
	 * case.
	 */
	private DomainSession client;
	private GroupTableModel groupModel;
	private TableSorter sortedModel;
	private JXTable groupTable;
	private Action messagesAction;
	private AbstractTableModel membersModel;
	private TableDialog membersDialog;

	/**
	 * The layout must be built before refreshRequests, because refreshing writes into groupModel
	 * and messagesAction.
	 */
	public GroupPanel(DomainSession client) {

		this.client = client;
		buildLayout();
		if (null != client) {
			refreshRequests();
		}
	}

	private void buildLayout() {

		setLayout(new MigLayout());

		// Kept as a field so refreshRequests can change its label to flag pending requests.
		messagesAction = new AbstractAction("Messages") {

			public void actionPerformed(ActionEvent e) {
				reviewRequests();
			}
		};

		messagesAction.getValue(Action.NAME);

		ArrayList<Action> actions = new ArrayList<Action>(6);

		// Worked out once: with product code "NS" only Refresh and Join Group are added; otherwise
		// the order is Create Group, Refresh, Join Group, then the messages action.
		final boolean full = !ProductInfo.isProductCode("NS");
		if (full) {
			actions.add(new AbstractAction("Create Group") {

				public void actionPerformed(ActionEvent e) {
					createGroup();
				}
			});

		}
		actions.add(new AbstractAction("Refresh") {

			public void actionPerformed(ActionEvent e) {
				refreshRequests();
			}
		});

		actions.add(new AbstractAction("Join Group") {

			public void actionPerformed(ActionEvent e) {
				joinGroup();
			}
		});

		if (full) {
			actions.add(messagesAction);
		}

		// "wrap" ends the button row so the table takes the next one.
		add(ButtonBar.createButtonBar(actions.toArray(new Action[0]), true, 5), "wrap");

		groupModel = new GroupTableModel();
		sortedModel = new TableSorter(groupModel);
		groupTable = new JXTable(sortedModel);
		// Linking the header to the sorter lets header clicks drive the TableSorter's ordering.
		sortedModel.setTableHeader(groupTable.getTableHeader());
		BaseCellRenderer renderer = new BaseCellRenderer();
		renderer.setMaxWords(10);
		groupTable.getColumnExt("Description").setCellRenderer(renderer);

		// the row sorter is disabled as the sorting is handled by the TableSorter
		groupTable.setSortable(false);
		// Highlight predicates work on model indexes, so the name column's model index is looked
		// up once for the blue foreground.
		final int groupNameColumnIndex = groupTable.getColumn("Group Name").getModelIndex();
		ColorHighlighter nameHighlighter = new ColorHighlighter(new HighlightPredicate.ColumnHighlightPredicate(groupNameColumnIndex), null, Color.BLUE);
		groupTable.setHighlighters(new Highlighter[]{HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER), nameHighlighter});

		// Spanning with a very large max height and width makes the scroll pane take all remaining
		// space.
		add(new JScrollPane(groupTable), "span,h :10000:,w :10000:,wrap");

		groupTable.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {

				int viewRowTemp = groupTable.rowAtPoint(e.getPoint());
				// rowAtPoint gives -1 for a click in the empty area below the last row.
				if (viewRowTemp < 0 || viewRowTemp >= groupTable.getRowCount()) {
					return; // clicked below the table
				}

				int viewRow = viewRowTemp;

				// convert view row to model row which is different when the model is sorted
				final int modelRow = ((TableSorter) groupTable.getModel()).modelIndex(viewRow);
				// get the column at the mouse click location
				int viewColumn = groupTable.columnAtPoint(e.getPoint());
				// get column model index which is used to get value from model.getValueAt which doesn't use view index
				final int modelColumn = groupTable.getColumnModel().getColumn(viewColumn).getModelIndex();

				// The cast expects the clicked column to hold String values.
				final String cellValue = (String) groupModel.getValueAt(modelRow, modelColumn);

				if (MouseUtils.isPopupTrigger(e)) {
					groupTable.setRowSelectionInterval(modelRow, modelRow);

					// Copy is offered only for a non-blank Access Key cell; popup clicks on any
					// other cell just select a row.
					if ("Access Key".equals(groupModel.getColumnName(modelColumn)) && cellValue != null && !"".equals(cellValue.trim())) {

						JPopupMenu popupMenu = new JPopupMenu();

						popupMenu.add(new JMenuItem(new AbstractAction("Copy") {

							public void actionPerformed(ActionEvent event) {
								StringSelection data = new StringSelection(cellValue);
								Clipboard ClipboardObject = Toolkit.getDefaultToolkit().getSystemClipboard();
								ClipboardObject.setContents(data, null);
							}
						}));

						popupMenu.show(groupTable, e.getX(), e.getY());
					}
				} else {
					// An ordinary click on a non-blank group name lists that group's members.
					if ("Group Name".equals(groupModel.getColumnName(modelColumn)) && cellValue != null && !"".equals(cellValue.trim())) {

						showMembers(cellValue);
					}
				}
			}
		});
	}

	/**
	 * Logs in through LoginManager and returns quietly for no user or a demo user. It then fetches
	 * the member list with a fresh session and shows it in a half-frame-sized table dialog,
	 * rethrowing input and IO errors as AppException.
	 */
	private void showMembers(String groupName) {
		User user = LoginManager.login(ApplicationUi.getInstance().getFrame());
		if (null == user || user.isDemo()) return;
		try {
			final List<User> members = DomainSession.forUser(user).listUsers(groupName);
			// The model reads the list captured at call time and does not update if membership
			// changes later.
			membersModel = new AbstractTableModel() {

				public int getRowCount() {
					return members.size();
				}

				public int getColumnCount() {
					return 2;
				}

				public String getColumnName(int column) {
					// Every column index other than 0 is reported as Organization.
					return (column == 0) ? "Name" : "Organization";
				}

				public Object getValueAt(int row, int column) {
					User member = members.get(row);

					switch (column) {
						case 0:
							return member.getRealName();
						case 1:
							return member.getOrganization();
						default:
							return null;
					}
				}
			};
			membersDialog = new TableDialog("Members of " + groupName, membersModel);
			membersDialog.showInFrameSized(ApplicationUi.getInstance().getFrame(), true, 0.5, 0.5, false);
		} catch (UserInputException urix) {
			throw new AppException(urix);
		} catch (IOException iox) {
			throw new AppException(iox);
		}
	}

	/**
	 * Replaces the session and reloads the table for the new user.
	 */
	public void setUser(User user) {

		client = DomainSession.forUser(user);
		refreshRequests();
	}

	/**
	 * Loads member groups into the table and resets the button to a plain label. It turns the
	 * label red at the first group with a non-empty usersRequestingAccess, so one pending request
	 * is enough.
	 */
	private void refreshRequests() {

		if (null != client) {
			User user = null;
			try {
				List<Group> groups = client.listMemberGroups();
				groupModel.setGroups(groups);
				// reset the messages button label
				messagesAction.putValue(Action.NAME, "Requests");
				for (Group group : groups) {
					// check if this group has any pending access requests
					if (!group.usersRequestingAccess.isEmpty()) {
						// change the messages button label when there are requests
						messagesAction.putValue(Action.NAME, "<html><font color=red>Requests</font></html>");
						break;
					}
				}
			} catch (IOException iox) {
				throw new AppException(iox);
			} catch (UserInputException x) {
				throw new AppException(x);
			}
		}
	}

	/**
	 * Requires a logged-in, non-demo user, then collects the name, description and access level in
	 * a modal dialog. It creates the group only if Create closed the dialog.
	 */
	private void createGroup() {
		final User user = LoginManager.login(ApplicationUi.getInstance().getFrame());
		if (null == user) {
			return;
		}
		if (user.isDemo()) {
			throw new AppException("Demo user is not permitted to create a group.");
		}
		final GroupEditPanel groupEditPanel = new GroupEditPanel();

		final JDialog dialog = DialogUtils.createTitledDialog(ApplicationUi.getInstance().getFrame(), "Create Group", true);
		dialog.getContentPane().add(groupEditPanel);
		dialog.getContentPane().add(
				ButtonBar.createButtonBar(new Action[]{
					new AbstractAction("Create") {

						public void actionPerformed(ActionEvent e) {
							// Only an empty name is rejected, and the dialog stays open; a name of
							// spaces passes this check.
							final boolean validInput = !"".equals(groupEditPanel.getGroupName());
							if (!validInput) {
								return;
							}
							cancelled = false;
							dialog.dispose();
						}
					},
					new AbstractAction("Cancel") {

						public void actionPerformed(ActionEvent e) {
							cancelled = true;
							dialog.dispose();
						}
					}
				}, true, 5), "South");

		dialog.setSize(DialogUtils.getClampedDialogSize(0.5, 0.33));
		dialog.setLocation(DialogUtils.getCenteredOverLocation(ApplicationUi.getInstance().getFrame(), dialog));
		// Reset before showing because setVisible blocks on the modal dialog until an action
		// disposes it; closing the window another way leaves it true.
		cancelled = true;
		dialog.setVisible(true);

		if (cancelled) {
			return;
		}

		try {
			// The creator's user name is the new group's only initial member, and the description
			// is trimmed before sending.
			DomainSession.forUser(user).addGroup(groupEditPanel.getGroupName(), Collections.singletonList(user.getUserName()), groupEditPanel.getDescription().trim(),
					groupEditPanel.getAccessLevel());
		} catch (UserInputException uix) {
			throw new AppException(uix);
		} catch (IOException iox) {
			throw new AppException(iox);
		}

		refreshRequests();
	}

	/**
	 * Lists the groups the user is not in, lets the user pick some and sends one access request
	 * covering all of them.
	 */
	private void joinGroup() {

		if (null == client) {
			return;
		}

		final User user = LoginManager.login(ApplicationUi.getInstance().getFrame());
		if (null == user) {
			return;
		}
		if (user.isDemo()) {
			throw new AppException("Demo user can not request to join a group.");
		}

		try {

			List<Group> allGroups = client.listNonMemberGroups();
			JoinGroupDialog dialog = new JoinGroupDialog(ApplicationUi.getInstance().getFrame(), allGroups);
			List<String> selectedGroups = dialog.getSelectedGroups();

			// An empty selection sends nothing and skips the refresh.
			if (!selectedGroups.isEmpty()) {
				String message = client.requestGroupAccess(selectedGroups);
				// A server reply is shown only when it is not blank.
				if (message != null && !"".equals(message.trim())) {
					ApplicationUi.getInstance().showMessage(message);
				}
				refreshRequests();
			}
		} catch (UserInputException x) {
			throw new AppException(x);
		} catch (IOException iox) {
			throw new AppException(iox);
		}
	}

	/**
	 * Gathers pending requests for the user's groups, asks for a decision on each user and group
	 * pair, then sends approvals and denials grouped by group name.
	 */
	private void reviewRequests() {

		if (null == client) {
			return;
		}

		// group name to denied users list map
		Map<String, List<String>> deniedUsers = new HashMap<String, List<String>>();
		// group name to approved users list map
		Map<String, List<String>> approvedUsers = new HashMap<String, List<String>>();

		try {
			Map<String, List<String>> usersRequestingAccess = client.getUsersRequestingAccess();

			if (usersRequestingAccess.isEmpty()) {
				ApplicationUi.getInstance().showMessage("You have no requests.");
				return;
			}

			// Flattens the map into parallel lists so index i of the decisions names one pair; for
			// {A:[u1,u2], B:[u3]} this gives groups A, A, B and users u1, u2, u3, in HashMap
			// iteration order.
			List<String> allGroupNames = new ArrayList<String>();
			List<String> allUserNames = new ArrayList<String>();
			for (Map.Entry<String, List<String>> entry : usersRequestingAccess.entrySet()) {
				for (String userName : entry.getValue()) {
					allGroupNames.add(entry.getKey());
					allUserNames.add(userName);
				}
			}
			AccessRequestPanel accessRequestPanel = new AccessRequestPanel(allGroupNames.toArray(new String[0]), allUserNames.toArray(new String[0]));
			JDialog dialog = AccessRequestPanel.showRequestsDialog(accessRequestPanel);
			dialog.setVisible(true);

			// perform the approvals and denials
			if (!accessRequestPanel.isSubmitted()) {
				return;
			}

			int[] decisions = accessRequestPanel.getDecisions();
			// get the lists of approved (1) and denied (-1) users for each group
			for (int i = 0; i < decisions.length; i++) {
				// A decision of 1 approves and -1 denies; any other value leaves that request
				// pending.
				if (decisions[i] == 1) {
					List<String> userList = approvedUsers.get(allGroupNames.get(i));
					if (null == userList) {
						userList = new ArrayList<String>();
						approvedUsers.put(allGroupNames.get(i), userList);
					}
					userList.add(allUserNames.get(i));
				} else if (decisions[i] == -1) {
					List<String> userList = deniedUsers.get(allGroupNames.get(i));
					if (null == userList) {
						userList = new ArrayList<String>();
						deniedUsers.put(allGroupNames.get(i), userList);
					}
					userList.add(allUserNames.get(i));
				}
			}

			// perform the approvals and denials for each group
			for (Map.Entry<String, List<String>> entry : approvedUsers.entrySet()) {
				client.addGroupUsers(entry.getKey(), entry.getValue(), true);
			}
			for (Map.Entry<String, List<String>> entry : deniedUsers.entrySet()) {
				client.declineGroupAccess(entry.getKey(), entry.getValue());
			}
			// Reloads so the requests label reflects what is still pending.
			refreshRequests();
		} catch (UserInputException x) {
			throw new AppException(x);
		} catch (IOException iox) {
			throw new AppException(iox);
		}
	}
}
