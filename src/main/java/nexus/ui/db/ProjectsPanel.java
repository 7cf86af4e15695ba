/*
 * A tab that holds the user's projects, the projects visible to the user, the user's groups and a
 * password change form, and keeps them in step with the logged-in user. The tab made most recently
 * by createTab is held weakly so that listProjectNames can read its selections from static code.
 * When no such panel is loaded, the project list comes from the saved sample filter options,
 * falling back to database queries.
 */
package nexus.ui.db;

import app.client.DomainSession;
import app.client.ui.LoginGate;
import app.util.UserInputException;
import bd.net.User;
import nexus.ui.options.OptionsManager;
import nexus.ui.options.SampleFilterOptions;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ProjectsPanel extends app.ui.TabPanel
{
	private ProjectAdminPanel myProjectsPanel = new ProjectAdminPanel();
	private ProjectDownloadPanel visibleProjectsPanel = new ProjectDownloadPanel();
	private GroupPanel myGroupsPanel = new GroupPanel( null );
	private PasswordChangePanel changePasswordPanel = new PasswordChangePanel();
	/**
	 * Weak, so this static hook does not keep a closed tab alive; it is null until createTab runs.
	 */
	private static WeakReference<ProjectsPanel> currentInstance;
	
	public ProjectsPanel()
	{
		add( "My Projects", myProjectsPanel );
		add( "Visible Projects", visibleProjectsPanel );
		add( "My Groups", myGroupsPanel );
		add( "Change Password", changePasswordPanel );
		selectByTitle("My Projects");
	}
	
	/**
	 * On logout, switches to My Projects and clears the visible list; the other panels keep their
	 * user.
	 */
	public void updateUser( User user )
	{
		if( user == null )
		{
			selectByTitle("My Projects");
			visibleProjectsPanel.setUser( (User)null );
		}
		else
		{
			myProjectsPanel.setUser( user );
			// An earlier user's visible list is dropped. The panel loads the new user's when it is
			// shown, since only one load can run at a time and My Projects has just started one.
			visibleProjectsPanel.setUser( (User)null );
			myGroupsPanel.setUser( user );
		}
	}

	/**
	 * Records the new panel as the current one and forwards every login change to it.
	 */
	public static LoginGate createTab()
	{
		final ProjectsPanel panel = new ProjectsPanel();
		currentInstance = new WeakReference<ProjectsPanel>( panel );
		
		return new LoginGate( panel ) {
			@Override
			protected void onUserChanged( User user )
			{
				panel.updateUser( user );
			}
		};
	}
	
	/**
	 * With visibleOnly, returns visible projects only; otherwise it returns my projects followed
	 * by visible ones.
	 */
	public static List<String> listProjectNames( DomainSession session, boolean visibleOnly ) throws IOException, UserInputException
	{
		ProjectsPanel panel = currentInstance == null ? null : currentInstance.get();
		List<String> publicProjects;
		
		// The panel's selection takes precedence over the saved options whenever the visible list
		// is non-null and loaded for a user.
		if( panel != null && panel.visibleProjectsPanel.user != null
				&& (publicProjects = panel.visibleProjectsPanel.getSelectedProjectIds()) != null )
		{
			// The two selections are concatenated without removing duplicates.
			if( ! visibleOnly )
			{
				// combine visible projects with my projects
				List<String> myList = panel.myProjectsPanel.getSelectedProjectIds();
				ArrayList<String> myProjectList = new ArrayList<String>( myList.size() + publicProjects.size() );
				myProjectList.addAll( myList );
				myProjectList.addAll( publicProjects );
				return myProjectList;
			}
			else
			{
				return publicProjects;
			}
		}
		
		SampleFilterOptions filterOptions = OptionsManager.getInstance().getSampleFilterOptions();
		
		if( visibleOnly )
		{
			// A saved visible selection, even if empty, is used as is; only a null one triggers
			// the public query.
			if( filterOptions.getSelectedVisibleProjects() != null )
			{
				List<String> dbList = new ArrayList<String>();
				if( filterOptions.getSelectedVisibleProjects() != null )
					dbList.addAll( filterOptions.getSelectedVisibleProjects() );
				
				return dbList;
			}
			else
			{
				return ProjectQueries.getPublicProjectIds( session );
			}
		}
		else
		{
			// The database is queried only when both saved selections are null. If either is
			// non-null, empty lists add nothing, so a null and an empty selection give an empty
			// list.
			if( filterOptions.getSelectedMyProjects() == null && filterOptions.getSelectedVisibleProjects() == null )
			{
				return ProjectQueries.getAllProjectIds( session );
			}
			else
			{
				List<String> dbList = new ArrayList<String>();
				if( filterOptions.getSelectedMyProjects() != null && ! filterOptions.getSelectedMyProjects().isEmpty() )
					dbList.addAll( filterOptions.getSelectedMyProjects() );
				if( filterOptions.getSelectedVisibleProjects() != null && ! filterOptions.getSelectedVisibleProjects().isEmpty() )
					dbList.addAll( filterOptions.getSelectedVisibleProjects() );
				return dbList;
			}
		}
	}

}
