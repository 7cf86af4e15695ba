/*
 * Lists the projects visible to the user, filtered by saved options, with check boxes for choosing
 * which to download. fetchProjects keeps a project only if the user belongs to one of its groups
 * and that group is not filtered out, it has a platform that is not excluded, and its sample count
 * is within the min and max limits. The Filter action loads the visible projects and member groups
 * in the background and then opens a modal dialog that edits those options. visibleProjects is
 * shared between that dialog and fetchProjects as a one-shot cache: fetchProjects uses it when it
 * is set and clears it afterwards. Download exists only when the license check allows access.
 */
package nexus.ui.db;

import app.client.DomainSession;
import app.client.LoginManager;
import app.client.ProjectDownloader;
import app.framework.license.LicenseManager2;
import bd.net.Group;
import bd.net.cn.DBProjectWithInfoAndFactor;
import app.nexus.NexusJXFrame;
import nexus.ui.options.OptionsManager;
import nexus.ui.options.SampleFilterOptions;
import app.ui.ApplicationUi;
import app.ui.BackgroundTask;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.ui.ProgressHandler;
import app.util.AppException;
import app.util.UserInputException;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Panel for downloading projects.
 */
public class ProjectDownloadPanel extends ProjectSelectionPanel {

	private boolean confirmed;
	/**
	 * One-shot cache filled by showFilter. fetchProjects reuses it once and then sets it to null,
	 * so later refreshes query the server again.
	 */
	private List<DBProjectWithInfoAndFactor> visibleProjects; // Visible projects

	// Enabled for license access
	private Action downloadAction;	

	public ProjectDownloadPanel() {
		super(/* withCheckBoxes */true);

		// Download stays off until onTableChanged sees at least one checked project.
		selectAction.setEnabled(false);
		setDownloadEnabled(false);

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				// Login is tried only when the panel is shown without a user.
				if (user == null) {
					// Try to log in automatically
					setUser(LoginManager.loginFromMainFrame());
				}
			}			
		});
	}

	@Override
	protected List<String> getPreviouslySelectedIds() {
		return OptionsManager.getInstance().getSampleFilterOptions().getSelectedVisibleProjects();
	}

	@Override
	protected List<Action> createActions() {

		ArrayList<Action> actions = new ArrayList<Action>(3);
		actions.add(createRefreshAction());
		actions.add(createFilterAction());
		// downloadAction stays null without license access, so every use of it goes through
		// setDownloadEnabled, which repeats this check.
		if (LicenseManager2.isAccessAllowed()) {
			downloadAction = createDownloadAction();
			actions.add(downloadAction);
		}

		return actions;
	}

	@Override
	protected void onTableChanged() {
		// Download is enabled exactly when one or more project check boxes are ticked.
		setDownloadEnabled(countSelected() > 0);	
	}

	@Override
	protected List<DBProjectWithInfoAndFactor> fetchProjects(DomainSession b) throws IOException, UserInputException {
		SampleFilterOptions filterOpts = OptionsManager.getInstance().getSampleFilterOptions();

		// Queries the server only when showFilter has not already left a list here.
		if (visibleProjects == null) {
			visibleProjects = b.listVisibleProjects();
		}
		HashSet<DBProjectWithInfoAndFactor> allowedProjects = new HashSet<DBProjectWithInfoAndFactor>(visibleProjects.size());

		// Get filtered groups and platforms
		List<String> groupsFilteredOut = filterOpts.getFilteredOutGroups();						
		// A null group filter list means no filtering at all: platforms and sample counts are not
		// checked either.
		if (groupsFilteredOut == null) {
			// Nothing to filter
			allowedProjects.addAll(visibleProjects);
			visibleProjects = null;
			return new ArrayList(allowedProjects);
		}

		// Get user's groups	
		List<Group> userGroups = DomainSession.forUser(user).listMemberGroups();
		ArrayList<String> userGroupNames = new ArrayList(userGroups.size() + 1);
		for (Group g: userGroups) {
			userGroupNames.add(g.name);
		}
		// "Public" is added so that projects in the public group count as belonging to one of the
		// user's groups.
		userGroupNames.add("Public");

		List<String> excludedPlatforms = filterOpts.getFilteredOutPlatforms();		
		int maxSamples = filterOpts.getMaxSamples();
		int minSamples = filterOpts.getMinSamples();
		for (DBProjectWithInfoAndFactor p: visibleProjects) {
			boolean allowed = false;
			// Check groups
			for (String pgroup: p.info.groups) {
				// One group that the user belongs to and that is not filtered out is enough to
				// allow the project.
				if (userGroupNames.contains(pgroup) && !groupsFilteredOut.contains(pgroup)) {
					// Allowed
					allowed = true;
					break;
				}
			}

			if (allowed) {
				// Check platforms
				String[] projectPlatforms = p.project.properties.get("platforms").split(",");
				for (String projectPlatform: projectPlatforms) {
					if (!excludedPlatforms.contains(projectPlatform)) {
						// Allowed
						if (!(maxSamples != 0 && p.project.sampleCount > maxSamples) && !(minSamples != 0 && p.project.sampleCount < minSamples)) {
							// Allowed
							allowedProjects.add(p);
						}
						break;
					}
				}
			}
		}
		// Results pass through a HashSet, so the returned order need not match the server's order.
		visibleProjects = null; // Clear the cached list
		return new ArrayList(allowedProjects);
	}

	private Action createFilterAction() {
		return new AbstractAction("Filter") {
			@Override
			public void actionPerformed(ActionEvent e) {
				showFilter();
			}
		};   	
	}

	private void setDownloadEnabled(boolean enabled) {
		// Guards against the null downloadAction left by createActions when access is denied.
		if (LicenseManager2.isAccessAllowed()) {
			downloadAction.setEnabled(enabled);
		}
	}

	private Action createDownloadAction() {    	
		return new AbstractAction("Download") {
			@Override
			public void actionPerformed(ActionEvent evt) {
				download();
			}
		};    					
	}

	private void showFilter() {
		BackgroundTask task = new BackgroundTask<List<Group>, Object>(false) {			
			@Override
			protected List<Group> doWork(ProgressHandler ph) {
				// Cleared first so that a failed query leaves no stale list behind.
				visibleProjects = null;
				try {
					visibleProjects = DomainSession.forUser(user).listVisibleProjects();
					return DomainSession.forUser(user).listMemberGroups();
				} catch (RemoteException ex) {
					throw new AppException(ex, "Database connection failed");
				} catch (UserInputException ex) {
					throw new AppException(ex);
				}
			}					

			@Override
			protected void onFinished(boolean successful) {
				// The dialog is built on the event thread with the member groups the task
				// returned.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						showFilterDialog(getResult());
					}
				});
			}
		};
		task.execute(true);
	}

	@SuppressWarnings("serial")
	private void showFilterDialog(List<Group> groups) {
		SampleFilterOptions sfOpts = OptionsManager.getInstance().getSampleFilterOptions();

		// Group names are sorted, then "Public" is placed first.
		ArrayList<String> groupNames = new ArrayList(groups.size() + 1);
		for (Group g: groups) {
			groupNames.add(g.name);
		}
		Collections.sort(groupNames);
		groupNames.add(0, "Public");

		// Get projects platforms
		HashSet<String> platformSet = new HashSet<String>();
		// The platform choices are the distinct comma-separated entries across all cached visible
		// projects.
		for (DBProjectWithInfoAndFactor p: visibleProjects) {
			Collections.addAll(platformSet, p.project.properties.get("platforms").split(","));				
		}
		ArrayList<String> platforms = new ArrayList<String>(platformSet);

		// Build filter panel
		final FilterPanel filterPanel = new FilterPanel(sfOpts.getMinSamples(), sfOpts.getMaxSamples(), groupNames, sfOpts.getFilteredOutGroups(), platforms, sfOpts.getFilteredOutPlatforms());

		// Build dialog
		final JDialog dialog = new JDialog(NexusJXFrame.currentFrame, "Filter Out Projects");		
		// Closing the window this way leaves confirmed false but keeps visibleProjects, so the next
		// fetch reuses it.
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Reset before showing, because only the OK action sets it to true.
		confirmed = false;

		// OK keeps the dialog open while the minimum exceeds the maximum, e.g. min 20 and max 10
		// shows a warning and closes nothing.
		final AbstractAction okAction = new AbstractAction("OK") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Validate sample range
				if (filterPanel.getMinSamples() > filterPanel.getMaxSamples()) {
					ApplicationUi.getInstance().showWarning("Incorrect minimum and maximum number of samples.");
				} else {
					confirmed = true;
					dialog.dispose();
				}
			}
		};

		AbstractAction cancelAction = new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {	
				// Cancel drops the cached list, so the next fetch queries the server.
				visibleProjects = null; // Clear the cached list
				dialog.dispose();
			}
		};		

		// Assemble dialog
		filterPanel.add(ButtonBar.createButtonBar(new Action[] {okAction, cancelAction}, true, 10), "span 2, center");
		dialog.getContentPane().add(filterPanel);			
		dialog.setSize(DialogUtils.getClampedDialogSize(0.3, 0.5));
		DialogUtils.centerWindowOver(NexusJXFrame.currentFrame, dialog);
		dialog.setModal(true);
		// Modal, so the code below runs only after OK, Cancel or closing the window.
		dialog.setVisible(true);

		if (confirmed) {

			// Save changes
			sfOpts.setMinSamples(filterPanel.getMinSamples());
			sfOpts.setMaxSamples(filterPanel.getMaxSamples());
			sfOpts.setFilteredOutGroups(filterPanel.getExcludedGroups());
			sfOpts.setFilteredOutPlatforms(filterPanel.getExcludedPlatforms());			
			OptionsManager.getInstance().saveOptions(false);

			// The new options are saved before the reload, so fetchProjects filters with them and
			// can reuse the list showFilter cached.
			loadProjects();
		}
	}

	private List<String> selectedTexts(List<JCheckBox> checkBoxes) {
		List<String> selectedTexts = new ArrayList<String>(checkBoxes.size());
		for (JCheckBox checkBox: checkBoxes) {
			if (checkBox.isSelected()) {
				selectedTexts.add(checkBox.getText());
			}
		}
		return selectedTexts;
	}

	//
	// Actions
	//

	private void download() {
		// Both download hooks do nothing here; the selected projects are passed with the top-level
		// window as parent.
		new ProjectDownloader() {
			@Override
			public void beforeDownload() {}
			@Override
			public void afterDownload() {}
		}.downloadProjects((Window)getTopLevelAncestor(), getSelectedProjects());	
	}

	@Override
	protected void onDataChanged() {
		// Persists the checked project ids as the selected visible projects and saves the options
		// right away.
		OptionsManager.getInstance().getSampleFilterOptions().setSelectedVisibleProjects(getSelectedIdList());
		OptionsManager.getInstance().saveOptions(false);
	}

}
