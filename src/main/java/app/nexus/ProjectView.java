/*
 * Bundles a ProjectController and a SampleService for the UI and reads the project through the
 * controller on each call, instead of holding it. The inner Info and Status objects are created
 * once per view. They group project metadata and the sample table's selection and column state,
 * and fetch the project or table afresh on every call. NexusApp builds a new view whenever the
 * controller changes, so a view belongs to one project.
 */
package app.nexus;

import bd.nexus.ProjectController;
import bd.nexus.ui.loader.ProjectSampleTableModel;
import nexus.data.Project;
import app.ui.ProgressHandler;
import app.ui.StateRegistry;

import java.util.Map;
import java.util.Properties;

/**
 * The open project as the main window shows it: the project, its controller and the Data Set
 * table of its samples. Factor changes go through the controller; the table follows them.
 */
public class ProjectView
{
	private final ProjectController controller;

	private final SampleService sampleService;

	/**
	 * Inner, non-static classes, so they reach the view's project and table through the enclosing
	 * instance.
	 */
	private final Info info = new Info();

	private final Status status = new Status();

	public ProjectView(ProjectController controller, SampleService sampleService)
	{
		this.controller = controller;
		this.sampleService = sampleService;
	}

	public Project getProject()
	{
		return controller.getProject();
	}

	/**
	 * The project's samples (the project holds them).
	 */
	public Project getSampleSet()
	{
		return controller.getProject();
	}

	public ProjectController getController()
	{
		return controller;
	}

	/**
	 * The Data Set table of the project's samples.
	 */
	public ProjectSampleTableModel getSampleTable()
	{
		// The table comes from the SampleService, which ProjectManager builds on this controller's
		// table model.
		return sampleService.getSampleModel();
	}

	/**
	 * Adds an empty factor to every sample of the project.
	 */
	public void addFactor(String name, ProgressHandler progress)
	{
		// The controller makes the change; this method does not touch the table.
		controller.addFactorToAll(name, progress);
	}

	/**
	 * Removes the factors' values from every sample and the factors from the project.
	 */
	public void deleteFactors(String[] names, ProgressHandler progress)
	{
		controller.deleteSamples(names, progress);
	}

	/**
	 * Drops the columns of the removed factors from the Data Set table: the table re-reads the
	 * project's factors. Runs on the event thread after deleteFactors.
	 */
	public void removeFactorColumns(String[] names)
	{
		getSampleTable().reloadColumns(true, true);
	}

	public Info getInfo()
	{
		return info;
	}

	public Status getStatus()
	{
		return status;
	}

	/**
	 * The project's name, properties and table state.
	 */
	public class Info
	{
		public String getName()
		{
			return getProject().getName();
		}

		public Properties getProperties()
		{
			return getProject().getProperties();
		}

		/**
		 * Records the owner and the database ids of the project's samples (ids by sample label).
		 */
		public void updateSamples(String userName, Map<String, String> sampleIds)
		{
			// Passes the user name and the id map to Project.markDownloading as they are given.
			getProject().markDownloading(userName, sampleIds);
		}

		public StateRegistry getStateRegistry()
		{
			// The registry returned is the one held by the project's settings, not a copy made
			// here.
			return getProject().getSettings().getTableState();
		}
	}

	/**
	 * The sample selection state of the Data Set table.
	 */
	public class Status
	{
		/**
		 * Checks or unchecks every sample of the table.
		 */
		public void setStatus(boolean selected, boolean fire)
		{
			getSampleTable().setAllSelected(selected);
		}

		/**
		 * Applies the stored table state to the table.
		 */
		public void setStatus(StateRegistry states, boolean fire)
		{
			// Passes the fire flag on to the table's applyColumnStates.
			getSampleTable().applyColumnStates(states, fire);
		}
	}
}
