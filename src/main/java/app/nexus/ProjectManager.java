/*
 * Singleton that owns the session objects of the current project. Opening or creating a project
 * builds a ProjectController and a SampleService for it, makes it the current Project and adds it
 * to the recent projects. Closing saves it when writing is licensed and clears all three. Every
 * switch is bracketed by EventHub events, so listeners can let go of the old project on
 * PROJECT_CLOSING and pick up the new one on PROJECT_OPENED. Project.getCurrent() decides whether
 * a project is open; the controller and service follow it.
 */
package app.nexus;

import app.framework.UpdateSettings;
import app.framework.license.LicenseManager2;
import bd.nexus.ProjectController;
import nexus.data.Project;
import app.ui.ApplicationUi;
import app.ui.InputField;
import app.ui.NullTaskMonitor;
import app.ui.ProgressHandler;
import app.util.UserInputException;

import java.io.File;

import javax.swing.event.ChangeListener;

/**
 * Holds the project the application works on. Opening or creating a project closes the current
 * one first; listeners hear PROJECT_CLOSING before the current project is replaced and
 * PROJECT_OPENED once the new one is current.
 */
public class ProjectManager
{
	/** Fired before the current project is closed or replaced. */
	public static final int PROJECT_CLOSING = 0;

	/** Fired after a project became current. */
	public static final int PROJECT_OPENED = 1;

	private static final ProjectManager instance = new ProjectManager();

	/**
	 * The hub is built with exactly these two event types, so listeners register against
	 * PROJECT_CLOSING or PROJECT_OPENED.
	 */
	private final EventHub eventHub = new EventHub(PROJECT_CLOSING, PROJECT_OPENED);

	private final TaskLauncher taskLauncher = new TaskLauncher();

	private SampleService sampleService;

	/**
	 * Set together with sampleService in setCurrent and cleared together in closeProject. Both are
	 * null before the first project opens.
	 */
	private ProjectController controller;

	private ApplicationUi exceptionHandler;

	public static ProjectManager getInstance()
	{
		return instance;
	}

	/**
	 * The handler that reports the failures of project operations.
	 */
	public void setExceptionHandler(ApplicationUi handler)
	{
		this.exceptionHandler = handler;
	}

	public ApplicationUi getExceptionHandler()
	{
		return exceptionHandler;
	}

	public void addListener(ChangeListener listener, int eventType)
	{
		eventHub.addListener(listener, eventType);
	}

	public void removeListener(ChangeListener listener, int eventType)
	{
		eventHub.removeListener(listener, eventType);
	}

	/**
	 * The current project, or null when none is open.
	 */
	public Project getProject()
	{
		return Project.getCurrent();
	}

	/**
	 * The sample operations on the current project, or null when none is open.
	 */
	public SampleService getSampleService()
	{
		return sampleService;
	}

	/**
	 * The controller of the current project (its sample and factor operations), or null when none
	 * is open.
	 */
	public ProjectController getController()
	{
		return controller;
	}

	public TaskLauncher getTaskLauncher()
	{
		return taskLauncher;
	}

	/**
	 * Creates a new project for the species and build in the given directory and makes it current.
	 *
	 * @throws UserInputException if the directory already holds a project or is a file
	 */
	public void createProject(File location, String species, String build) throws UserInputException
	{
		// Checked before the file test, so an existing project folder gets its own message and a
		// plain file gets the "is a file" error.
		if (Project.isProjectDirectory(location))
			throw new UserInputException("A project already exists in " + location.getPath());
		if (location.isFile())
			throw new UserInputException(location.getPath() + " is a file, not a folder");

		// The absolute path is used so that the project location does not depend on the working
		// directory.
		setCurrent(new Project(location.getAbsolutePath(), species, build), new NullTaskMonitor());
	}

	/**
	 * Opens the project in the given directory and makes it current.
	 *
	 * @throws UserInputException if the directory holds no project
	 */
	public void openProject(File directory) throws UserInputException
	{
		// A convenience form that delegates with a NullTaskMonitor, so the same check, save and
		// switch happen.
		openProject(directory, new NullTaskMonitor());
	}

	/**
	 * Opens the project in the given directory, reporting the loading of its samples to the
	 * monitor, and makes it current.
	 *
	 * @throws UserInputException if the directory holds no project
	 */
	public void openProject(File directory, ProgressHandler monitor) throws UserInputException
	{
		// Rejected before anything is saved or fired, so a bad path leaves the current project
		// untouched.
		if (!Project.isProjectDirectory(directory))
			throw new UserInputException(directory.getPath() + " is not a project folder");

		// the open project is saved first, so reopening it reads the work of the session
		if (controller != null && LicenseManager2.isWriterEnabled())
			controller.saveState(monitor);
		// The new Project is built, loading with the monitor, before setCurrent fires
		// PROJECT_CLOSING. If that construction throws, the old project stays current.
		setCurrent(new Project(directory.getAbsolutePath(), monitor), monitor);
	}

	/**
	 * Opens the project in the directory, or creates one there for the species and build when the
	 * directory holds none.
	 */
	public void openProject(File directory, String species, String build) throws UserInputException
	{
		// Chooses by the same isProjectDirectory test the callees use. A folder that fails it goes
		// to createProject, which still rejects a plain file.
		if (Project.isProjectDirectory(directory))
			openProject(directory);
		else
			createProject(directory, species, build);
	}

	/**
	 * Closes the current project, saving it, with the sample order, the state of its views and the
	 * options, when writing is allowed. Does nothing when no project is open.
	 */
	public void closeProject(ProgressHandler progress)
	{
		if (Project.getCurrent() == null)
			return;
		if (controller != null && LicenseManager2.isWriterEnabled())
			controller.saveState(progress);
		// Fired while Project.getCurrent() still returns the closing project, so listeners can
		// read it one last time.
		eventHub.fireEvent(PROJECT_CLOSING);
		Project.setCurrent(null, progress);
		sampleService = null;
		controller = null;
	}

	private void setCurrent(Project project, InputField progress)
	{
		// Fired even when nothing is open, for example on the first open, so PROJECT_CLOSING
		// listeners must cope with no current project.
		eventHub.fireEvent(PROJECT_CLOSING);
		// the controller is there before the project becomes current, so whoever sees the project sees it
		controller = new ProjectController(project);
		sampleService = new SampleService(project, controller.getTableModel());
		Project.setCurrent(project, progress);
		// Done before PROJECT_OPENED fires, so the recent list already holds the new path when
		// listeners run.
		UpdateSettings.addRecentProject(project.getDirectory().getPath());
		// The last step, so listeners find the controller, the sample service and the current
		// project all set.
		eventHub.fireEvent(PROJECT_OPENED);
	}
}
