/*
 * Lists the projects the user owns and offers two actions: changing one project's group
 * permissions and deleting selected projects. Changing permissions turns the selected view row
 * into an index into projects, opens PermissionsDialog with the project's current groups, and
 * sends the three returned sets to the server. Each successful change or delete is followed by a
 * reload of the project list. The ids of the selected projects are kept as the "my projects"
 * selection in the options and saved.
 */
package nexus.ui.db;

import app.client.DomainSession;
import bd.net.Group;
import bd.net.cn.DBProjectWithInfoAndFactor;
import nexus.ui.options.OptionsManager;
import app.ui.DialogUtils;
import app.util.AppException;
import app.util.TextUtil;
import app.util.UserInputException;
import app.util.Triple;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel for configuring project permissions by group.
 */
@SuppressWarnings("serial")
public class ProjectAdminPanel extends ProjectSelectionPanel {

	private Action changePermissionsAction;	
	private Action deleteAction;

	public ProjectAdminPanel() {
		super(/* withCheckBoxes */false);
		
		// Relies on createActions having already assigned both action fields.
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {			
			@Override
			public void valueChanged(ListSelectionEvent evt) {
				boolean someSelected = table.getSelectedRowCount() > 0; 
				// Changing permissions works on one project only, so it is enabled only when
				// exactly one row is selected; delete accepts any non-zero number of rows.
				changePermissionsAction.setEnabled(table.getSelectedRowCount() == 1);
				deleteAction.setEnabled(someSelected);
			}
		});
		
	}

	@Override
	protected List<String> getPreviouslySelectedIds() {
		// Ids restored as the initial selection come from the "my projects" option written by
		// onDataChanged.
		return OptionsManager.getInstance().getSampleFilterOptions().getSelectedMyProjects();
	}

	@Override
	protected List<Action> createActions() {

		changePermissionsAction = new AbstractAction("Change Permissions") {
			@Override
			public void actionPerformed(ActionEvent e) {
				changePermissions();
			}    						
		};
		deleteAction = new AbstractAction("Delete") {
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteSelectedProjects();
			}			
		};

		// Enable when something selected
		changePermissionsAction.setEnabled(false);
		// Both stay disabled until the selection listener first runs.
		deleteAction.setEnabled(false);

		return Arrays.asList(changePermissionsAction, deleteAction, createRefreshAction());
	}

	@Override
	protected List<DBProjectWithInfoAndFactor> fetchProjects(DomainSession b) throws IOException, UserInputException {
		// Only projects owned by the user are listed here, unlike the visible-projects list in the
		// download panel.
		return b.ownedProjects();
	}

	//
	// Actions
	//

	private void changePermissions() {

		// Get current permissions
		int row = getSelectedModelRow();
		// The model row, not the view row, indexes projects, since the two can differ.
		DBProjectWithInfoAndFactor project = projects.get(row);
		// The project's groups are used as the starting visible-and-download set, and its
		// visibleOnlyGroups as the starting only-visible set.
		List<String> groups = project.info.groups;
		List<String> visibleOnly = project.info.visibleOnlyGroups;

		// Show UI to edit permissions
		Triple<Set<String>, Set<String>, Set<String>> perms = showPermissionsDialog(this.groups, groups, visibleOnly);

		// Here this.groups holds every group offered in the dialog, while the local groups holds
		// only those already assigned. A null result means the dialog was cancelled or closed, and
		// nothing is sent.
		if (perms == null) {
			// User selected Cancel
			return;
		}

		// Save permission changes
		DomainSession b = DomainSession.forUser(user);
		try {
			// The server call receives the dialog's sets in its Triple order:
			// visible-and-download, not-visible, only-visible.
			b.updateProjectGroups(Collections.singletonList(projects.get(row).project.id),
					perms.first, perms.second, perms.third);
		} catch (IOException ex) {
			// Failures are rethrown unchecked as AppException, so the list is not reloaded after a
			// failed update.
			throw new AppException(ex);
		} catch (UserInputException ex) {
			throw new AppException(ex);
		}

		// Refresh list of projects
		loadProjects();
	}

	private void deleteSelectedProjects() {

		List<String> pids = new ArrayList<String>();
		List<String> pnames = new ArrayList<String>();
		// Ids and display names are collected in the same order, one pair per selected model row.
		for (int row : getSelectedModelRows()) {
			pids.add(projects.get(row).project.id);
			pnames.add(projects.get(row).project.properties.get("projectname"));
		}

		// Nothing is deleted unless the user confirms. For two projects the title reads "Delete 2
		// project(s)?" and the names are listed one per indented line.
		if (DialogUtils.showContinueTextDialog((Window) getTopLevelAncestor(), "Delete " + pids.size() + " project(s)?",
				"Delete the following projects:\n  " + TextUtil.joinObjects(pnames, "\n  "), "Delete Projects?")) {

			// Delete projects
			try {
				DomainSession.forUser(user).deleteProjects(pids);
			} catch (RemoteException ex) {
				throw new AppException(ex);
			} catch (UserInputException ex) {
				throw new AppException(ex);
			}

			// Refresh data			
			loadProjects();
		}

	}

	private Triple<Set<String>, Set<String>, Set<String>> showPermissionsDialog(List<Group> groups, List<String> defaultVisibleAndDownload, List<String> defaultVisibleOnly) {
		// A new dialog is built for each change, so no table state carries over from an earlier
		// edit.
		PermissionsDialog visibilityDialog = new PermissionsDialog((JFrame) getTopLevelAncestor());		
		return visibilityDialog.showDialog(groups, defaultVisibleAndDownload, defaultVisibleOnly);
	}

	private int[] getSelectedModelRows() {
		int[] rows = table.getSelectedRows();
		int[] modelRows = new int[rows.length];
		for (int i = 0; i < rows.length; i++) {
			// Each selected view index is translated through tableModel.toModelRow so that it can
			// index projects.
			modelRows[i] = tableModel.toModelRow(rows[i]);
		}	
		return modelRows;		 			
	}

	/**
	 * Gets the model index of the selected row.
	 */
	private int getSelectedModelRow() {
		return tableModel.toModelRow(table.getSelectedRow());
	}

	@Override
	protected void onDataChanged() {
		// Persists the selected ids as "my projects" and saves the options right away.
		OptionsManager.getInstance().getSampleFilterOptions().setSelectedMyProjects(getSelectedIdList());
		OptionsManager.getInstance().saveOptions(false);
	}

}
