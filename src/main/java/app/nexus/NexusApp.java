/*
 * A singleton front for ProjectManager: project queries and listener registration pass straight
 * through to it. The only state kept here is a cached ProjectView, rebuilt whenever the manager's
 * controller changes.
 */
package app.nexus;

import bd.nexus.ProjectController;
import nexus.data.Project;

import javax.swing.event.ChangeListener;

/**
 * The copy-number application as its actions see it: the current project and the view of it. The
 * project itself is held by the ProjectManager.
 */
public class NexusApp
{
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static final NexusApp instance = new NexusApp();

	private ProjectView projectView;

	public static NexusApp getInstance()
	{
		return instance;
	}

	/**
	 * The current project, or null when none is open.
	 */
	public Project getProject()
	{
		return ProjectManager.getInstance().getProject();
	}

	/**
	 * Listens to the project events of the ProjectManager (PROJECT_CLOSING, PROJECT_OPENED).
	 */
	public void addChangeListener(ChangeListener listener, int eventType)
	{
		ProjectManager.getInstance().addListener(listener, eventType);
	}

	/**
	 * The view of the current project, or null when none is open.
	 */
	public synchronized ProjectView getProjectView()
	{
		ProjectManager manager = ProjectManager.getInstance();
		ProjectController controller = manager.getController();
		if (controller == null)
			return null;
		// Compares controller references: opening another project creates a new controller, so the
		// cached view is replaced. After closeProject the controller is null and null is returned,
		// while the old view stays cached until the next project opens.
		if (projectView == null || projectView.getController() != controller)
			projectView = new ProjectView(controller, manager.getSampleService());
		return projectView;
	}
}
