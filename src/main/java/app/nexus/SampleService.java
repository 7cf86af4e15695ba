/*
 * Keeps one open project together with its sample table model and the results controller of the
 * latest analysis, and broadcasts changes through an EventHub keyed by event type. Setting a
 * results controller fires RESULTS_READY. The two reset methods delete per-sample result files and
 * log the action, then samplesChanged drops the held results, refreshes the table and fires
 * SAMPLES_CHANGED. getMissingSourceFiles only reads the file system and changes nothing.
 */
package app.nexus;

import app.bratetix.io.SampleDescriptor;
import nexus.data.Project;
import nexus.data.Sample;
import app.nexus.ui.ResultsViewController;
import bd.nexus.ui.loader.ProjectSampleTableModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeListener;

/**
 * The sample operations on one open project: its sample table, the results of its last analysis
 * and the resetting of processed samples. Listeners hear RESULTS_READY when new results are set
 * and SAMPLES_CHANGED when samples were reset, which makes earlier results stale.
 */
public class SampleService
{
	/** Fired when the results of an analysis have been set. */
	public static final int RESULTS_READY = 0;

	/** Fired when samples changed, so shown results no longer match them. */
	public static final int SAMPLES_CHANGED = 1;

	private final Project project;

	/**
	 * The hub is built with exactly these two event types, and addListener and removeListener take
	 * one of them per call.
	 */
	private final EventHub eventHub = new EventHub(RESULTS_READY, SAMPLES_CHANGED);

	private final ProjectSampleTableModel sampleModel;

	/**
	 * Replaced by setResultsController and set back to null by samplesChanged, so it may be null
	 * at any time.
	 */
	private ResultsViewController resultsController;

	public SampleService(Project project, ProjectSampleTableModel sampleModel)
	{
		this.project = project;
		this.sampleModel = sampleModel;
	}

	public Project getProject()
	{
		return project;
	}

	/**
	 * The table of the project's samples that the Data Set tab shows.
	 */
	public ProjectSampleTableModel getSampleModel()
	{
		return sampleModel;
	}

	/**
	 * The results of the last analysis, or null before any analysis or after a reset.
	 */
	public ResultsViewController getResultsController()
	{
		return resultsController;
	}

	public void setResultsController(ResultsViewController resultsController)
	{
		this.resultsController = resultsController;
		// The field is assigned before the event fires, so a RESULTS_READY listener that calls
		// getResultsController sees the new controller.
		eventHub.fireEvent(RESULTS_READY);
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
	 * Deletes the copy-number results of the named samples, keeping their sequence variation
	 * results.
	 */
	public void resetCopyNumberSamples(List<String> sampleNames)
	{
		// Every named sample is reset before samplesChanged runs, so one call fires a single
		// SAMPLES_CHANGED event, even for an empty list.
		for (String name : sampleNames)
		{
			Sample sample = project.getSampleByName(name);
			sample.deleteNonMutationFiles();
			sample.logAction("Reset");
		}
		samplesChanged();
	}

	/**
	 * Deletes the sequence variation results of the named samples, keeping their copy-number
	 * results.
	 */
	public void resetSeqVariationSamples(List<String> sampleNames)
	{
		for (String name : sampleNames)
		{
			Sample sample = project.getSampleByName(name);
			sample.deleteMutationResults();
			sample.logAction("Reset Seq. Variation");
		}
		samplesChanged();
	}

	/**
	 * The names of the samples, among those given, with a data file that no longer exists. Input
	 * order is kept.
	 */
	public List<String> getMissingSourceFiles(List<String> sampleNames)
	{
		List<String> missing = new ArrayList<String>();
		for (String name : sampleNames)
		{
			Sample sample = project.getSampleByName(name);
			// The break stops at the first absent file, so a sample with several missing files is
			// listed once.
			for (Map.Entry<String, String> entry : sample.getFileMap().entrySet())
			{
				if (SampleDescriptor.isFileColumn(entry.getKey()) && !new File(entry.getValue()).exists())
				{
					missing.add(name);
					break;
				}
			}
		}
		return missing;
	}

	private void samplesChanged()
	{
		// Results are cleared before the table refresh and the event, so listeners woken by either
		// never see results for the old samples.
		resultsController = null;
		getSampleModel().fireTableDataChanged();
		eventHub.fireEvent(SAMPLES_CHANGED);
	}
}
