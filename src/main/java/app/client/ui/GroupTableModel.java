/*
 * Table model for a list of groups, stored as five parallel lists (name, description, leader,
 * access level, access key) that addRow keeps in step. It is filled either from Group objects or
 * from a map keyed by group name, and it can be built without the access key column.
 */
package app.client.ui;

import bd.net.Group;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class GroupTableModel extends AbstractTableModel {
	
	public static final String ACCESS_KEY = "Access Key";
	public static final String GROUP_NAME = "Group Name";
	public static final String DESCRIPTION = "Description";
	private static final String GROUP_LEADER = "Group Leader";
	private static final String ACCESS_LEVEL = "Access Level";
	
	/**
	 * Four or five headers; the column indices in getValueAt rely on this fixed order, with the
	 * access key only ever at index 4.
	 */
	private String[] columnNames;
	
	private List<String> groupNames;
	private List<String> descriptions;
	private List<String> groupLeaders;
	/**
	 * Indices into Group.accessLevels, which getValueAt uses to show each level as text.
	 */
	private List<Integer> accessLevels;
	private List<String> accessKeys;
	
	public GroupTableModel() {
		this(false);
	}
	
	public GroupTableModel(boolean hideAccessKey) {
		setColumns(hideAccessKey);
		groupNames = new ArrayList<String>();
		descriptions = new ArrayList<String>();
		groupLeaders = new ArrayList<String>();
		accessLevels = new ArrayList<Integer>();
		accessKeys = new ArrayList<String>();
	}
	
	private void setColumns(boolean hideAccessKey) {
		if (hideAccessKey) {
			columnNames = new String[] {GROUP_NAME, DESCRIPTION, GROUP_LEADER, ACCESS_LEVEL};
		} else {
			columnNames = new String[] {GROUP_NAME, DESCRIPTION, GROUP_LEADER, ACCESS_LEVEL, ACCESS_KEY};
		}
		fireTableStructureChanged();
	}
	
	public void setGroups(List<Group> groups) {
		int size = groups.size();
		groupNames = new ArrayList<String>(size);
		descriptions = new ArrayList<String>(size);
		groupLeaders = new ArrayList<String>(size);
		accessLevels = new ArrayList<Integer>(size);
		accessKeys = new ArrayList<String>(size);
		// addRow fires no event, so a single data-changed event is sent after all rows are added.
		for (Group g : groups) {
			addRow(g.name, g.description, g.owner, g.type, g.privateKey);
		}
		fireTableDataChanged();
	}

	public int getRowCount() {
		return groupNames != null ? groupNames.size() : 0;
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// With the access key hidden there are only four columns, so index 4 is caught here and
		// returns null.
		if (rowIndex < 0 || rowIndex >= groupNames.size() || columnIndex < 0 || columnIndex >= columnNames.length) {
			return null;
		} else if (columnIndex == 0) {
			return groupNames.get(rowIndex);
		} else if (columnIndex == 1) {
			return descriptions.get(rowIndex);
		} else if (columnIndex == 2) {
			return groupLeaders.get(rowIndex);
		} else if (columnIndex == 3) {
			// The stored level is an index: level 2 shows Group.accessLevels[2], and a value
			// outside the array throws ArrayIndexOutOfBoundsException.
			return Group.accessLevels[accessLevels.get(rowIndex)];
		} else if (columnIndex == 4) {
			return accessKeys.get(rowIndex);
		} else {
			return null;
		}
	}
	
	public void setGroupsFromMap (Map<String, Map<String, Object>> groups){
		int size = groups.keySet().size();
		this.groupNames = new ArrayList<String>(size);
		this.descriptions = new ArrayList<String>(size);
		this.groupLeaders = new ArrayList<String>(size);
		this.accessLevels = new ArrayList<Integer>(size);
		this.accessKeys = new ArrayList<String>(size);
		// Rows follow the map's key iteration order; each inner map is read for desc, owner, type
		// and pk, and a type that is not an Integer throws ClassCastException.
		for (String key : groups.keySet()){
			addRow(key, (String)groups.get(key).get("desc"), (String)groups.get(key).get("owner"), 
					(Integer)groups.get(key).get("type"), (String)groups.get(key).get("pk"));
		}
		fireTableDataChanged();
	}
	
	/**
	 * Appends to all five lists together so their indices stay aligned; it fires no table event,
	 * so listeners are not told about rows added directly.
	 */
	public void addRow(String groupName, String description, String groupLeader, Integer accessLevel, String accessKey){
		groupNames.add(groupName);
		this.descriptions.add(description);
		this.groupLeaders.add(groupLeader);
		this.accessLevels.add(accessLevel);
		this.accessKeys.add(accessKey);
	}

}
