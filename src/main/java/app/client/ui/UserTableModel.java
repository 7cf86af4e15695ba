/*
 * Table model that shows one row per User across six fixed columns: username, real name, email,
 * organization, virtual disk and status. The model owns its list: setUsers copies the given list
 * in, addUsers appends only users not already present by equals, and removeUsers keeps the
 * original order while dropping members of the given set. Each change fires a full data-changed
 * event.
 */
package app.client.ui;

import bd.net.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class UserTableModel extends AbstractTableModel {

	private List<User> users = new ArrayList<User>();

	UserTableModel() {
		super();
	}

	public int getRowCount() {
		return (users == null ? 0 : users.size());
	}

	private static final String columnNames[] = { "Username", "Real Name",
			"Email", "Organization", "Virtual Disk", "Status" };

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {

		// Out-of-range row or column indices give null rather than throwing.
		if ((rowIndex < 0) || rowIndex >= users.size())
			return null;

		if ((columnIndex < 0) || columnIndex >= columnNames.length)
			return null;

		User user = users.get(rowIndex);
		Object retVal;

		switch (columnIndex) {
		case 0:
			retVal = user.getUserName();
			break;
		case 1:
			retVal = user.getRealName();
			break;
		case 2:
			retVal = user.getEmail();
			break;
		case 3:
			retVal = user.getOrganization();
			break;
		case 4:
			retVal = user.getVirtualDisk();
			break;
		case 5:
			// A status of 0 shows as Active; any other value shows as InActive.
			retVal = (0 == user.getStatus() ? "Active" : "InActive");
			break;
		default:
			retVal = null;
		}

		return retVal;
	}

	public void setUsers(List<User> users) {
		this.users.clear();
		this.users.addAll(users);
		fireTableDataChanged();
	}

	/**
	 * Unlike getValueAt, there is no bounds check here, so an index outside the list throws.
	 */
	public User getUserAt(int index) {
		return users.get(index);
	}

	public void addUsers(List<User> usersToAdd) {
		for (User user : usersToAdd) {
			// indexOf compares with equals, so a user equal to one already listed is skipped, and
			// duplicates within usersToAdd are added only once.
			if (users.indexOf(user) == -1) {// this is a new one
				users.add(user);
			}
		}
		fireTableDataChanged();
	}

	public void clearUsers() {
		users.clear();
		fireTableDataChanged();
	}

	void removeUsers(Set<User> usersToRemove) {
		List<User> previousUsers = new ArrayList<User>(users);
		users.clear();
		for (User u : previousUsers) {
			if (!usersToRemove.contains(u)) {
				users.add(u);
			}
		}
		fireTableDataChanged();
	}
}
