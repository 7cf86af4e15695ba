/*
 * Shows a list of comparisons between the project's samples. From it the user can run a
 * differential comparison over the checked probe rows, or an enrichment analysis against exactly
 * one comparison. The panel listens to the comparison table's model, so each model change calls
 * tableChanged, which enables the view buttons from the model's selected comparisons. Both actions
 * first call validateSelection, which checks samples against loaded arrays and may drop
 * comparisons. They then start background tasks whose results open in new frames, registered with
 * the project or handed to the tabbed pane.
 */
package bd.norvitia.samplesheet;

import app.bratetix.Attributes;
import app.bratetix.data.Comparison;
import app.bratetix.ui.ComparisonListPanel;
import app.norvitia.ArrayStore;
import app.norvitia.Project;
import app.norvitia.ProjectTabbedPane;
import app.norvitia.model.ArrayTableModel;
import app.norvitia.model.ComparisonTableModel;
import app.norvitia.model.Sample;
import app.norvitia.model.SampleTableModel;
import app.ui.ApplicationUi;
import app.ui.BackgroundTask;
import app.ui.DialogUtils;
import app.ui.InputField;
import app.ui.ProgressHandler;
import app.util.AppException;
import app.util.Pair;
import bd.norvitia.analysis.comparison.ComparisonTask;
import bd.norvitia.data.ComparisonResult;
import bd.norvitia.ui.results.ComparisonResultView;
import bd.norvitia.ui.results.EnrichmentCalculator;
import bd.norvitia.ui.results.EnrichmentCalculator.EnrichmentResult;
import bd.norvitia.ui.results.EnrichmentResultsWindow;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jdesktop.swingx.table.TableColumnExt;

@SuppressWarnings("serial")
public class ComparisonSelectionPanel extends
		ComparisonListPanel<Sample> implements TableModelListener {

	private Project project;

	private ArrayTableModel dataModel;

	private SampleTableModel samplesModel;

	private JButton selectButton;

	private ProjectTabbedPane listener;

	private JButton viewSymbolSetsButton;

	public ComparisonSelectionPanel(Project project, ArrayTableModel arrayModel,
			SampleTableModel samplesModel,
			ProjectTabbedPane listener) {
		super(project.getComparisonStore().getModel());
		this.project = project;
		this.listener = listener;
		dataModel = arrayModel;
		this.samplesModel = samplesModel;
		// Any change to the comparison model, including the selection stored by applySelection,
		// re-evaluates which buttons are enabled.
		table.getModel().addTableModelListener(this);

		TableColumnExt c = table.getColumnExt(0);
		c.setMinWidth(50);
		c.setMaxWidth(100);
		c.setPreferredWidth(80);

		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {

					@Override
					public void valueChanged(ListSelectionEvent e) {
						// Intermediate events during a drag are ignored, so only the final
						// selection decides the Select button.
						if (e.getValueIsAdjusting())
							return;
						// A minimum index below zero means no row is selected, so Select is
						// enabled only when at least one row is selected.
						boolean selection = ((ListSelectionModel) e.getSource())
								.getMinSelectionIndex() >= 0;
						selectButton.setEnabled(selection);
					}
				});
		// Select starts disabled to match the empty row selection. Passing null to tableChanged is
		// allowed because it never reads its event.
		selectButton.setEnabled(false);
		tableChanged(null);

	}

	@Override
	protected ArrayList<JButton> createButtons(String viewText) {
		// The incoming viewText is ignored, so the inherited view button always reads Differential
		// Probes. Select and View Symbol Sets are added after the inherited buttons.
		ArrayList<JButton> buttons = super
				.createButtons("Differential Probes");

		buttons.add(selectButton = new JButton(new AbstractAction("Select") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Copies the table's row selection into the model's selected comparisons, which
				// both view actions later read through getSelectedSamples.
				applySelection();
			}
		}));

		buttons.add(viewSymbolSetsButton = new JButton(new AbstractAction(
				"View Symbol Sets") {

			@Override
			public void actionPerformed(ActionEvent e) {
				BackgroundTask<EnrichmentResult, Boolean> task = new BackgroundTask<EnrichmentResult, Boolean>() {

					EnrichmentResult result;

					@Override
					protected EnrichmentResult doWork(ProgressHandler progress) {
						// Runs off the UI thread and returns null when validateSelection rejects
						// the selection; onFinished then returns without opening anything.
						result = computeResults(progress);
						return result;
					}

					@Override
					protected void onFinished(boolean cancelled) {
						if (cancelled || result == null)
							return;
						// The results window is built on the event dispatch thread.
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								List<String> rowNames = result.rowNames;
								List<String> colNames = result.colNames;
								double[][] scores = result.scores;
								List<Set<String>> annotationSets = result.annotationSets;
								Comparison ontologyData = result.ontologyData;
								// The three score rows are read by position: row 0 observed, row 1
								// expected, row 2 ratio.
								double[] observed = scores[0];
								double[] expected = scores[1];
								double[] ratio = scores[2];
								// An empty term list raises an AppException instead of opening an
								// empty window.
								if (rowNames.isEmpty())
									throw new AppException(
											"The results are not significant enough.");
								// The title names the first selected comparison, which is the one
								// computeResults enriched.
								EnrichmentResultsWindow w = new EnrichmentResultsWindow(
										"Enrichment against "
												+ getSelectedSamples()
														.get(0).getName(),
										rowNames, colNames, observed, expected,
										ratio, annotationSets, ontologyData);
								w.setSelectedIndices(result.termIndices);
								JFrame f = w
										.showInFrame(DialogUtils
												.getClampedDialogSize(0.8, 0.7));
								listener.showWindow(f);
							}
						});
					}
				};
				// A non-blank missing-annotation message shows a warning, and the task is never
				// started. A null or whitespace-only message lets the task run.
				String warning = project.getProbeAnnotations().getMissingAnnotationMessage();
				if (warning != null && !"".equals(warning.trim())) {
					ApplicationUi.getInstance().showWarning(warning, "Warning",
							true);
					return;
				}
				task.startTask(true);
			}
		}));

		return buttons;
	}

	private void applySelection() {
		((ComparisonTableModel) model)
				.setSelectedRows(getSelectedRows());
	}

	/**
	 * These samples are what each comparison partitions into its left and right sides during
	 * validation.
	 */
	@Override
	protected List<Sample> getItems() {
		return samplesModel.getSamples();
	}

	/**
	 * Adding and removing go through the comparison store, whose model backs this panel's table.
	 */
	@Override
	protected void addItems(List<Comparison> newComparisons) {
		project.getComparisonStore().addComparisons(newComparisons);
	}

	@Override
	protected void removeItems(List<Comparison> removeComparisons) {
		project.getComparisonStore().removeComparisons(removeComparisons);
	}

	/**
	 * Checks that samples and arrays are loaded and match each other, and lets
	 * the user drop comparisons whose sides match no samples.
	 * 
	 * @return false if the comparisons should not be run
	 */
	private boolean validateSelection(List<Comparison> comparisons) {
		List<Sample> samples = getItems();
		if (samples == null || samples.isEmpty())
			throw new AppException(
					"Samples need to be specified in the Samples tab.");
		// The emptiness check uses the data model's arrays, while the sample matching below uses
		// project.getArrays().
		List<ArrayStore> ds = Arrays.asList(dataModel.getAllArrays());
		if (ds == null || ds.size() <= 0)
			throw new AppException("Please load arrays in the DataSet tab.");
		List<ArrayStore> arrays = project.getArrays();
		Set<String> missingArrays = new HashSet<String>();
		List<ArrayStore> affectedArrays = new ArrayList<ArrayStore>();
		// Each sample label must be a channel sample of at least one project array. The inner loop
		// stops at the first match, and labels with no match are collected for the message.
		for (Attributes samp : samples) {
			boolean found = false;
			for (ArrayStore da : arrays) {
				if (!da.isChannelSample(samp.getLabel()))
					continue;
				found = true;
				affectedArrays.add(da);
				break;
			}
			if (!found)
				missingArrays.add(samp.getLabel());
		}
		// Any sample without an array aborts the run after a single Ok dialog.
		if (!missingArrays.isEmpty()) {
			DialogUtils
					.showOptionDialog(
							"Arrays for the following samples are missing,",
							missingArrays.toString(), "Information",
							new String[] { "Ok" });
			return false;
		}
		Set<String> missingSamples = new HashSet<String>();
		// An array counts as missing samples when channel 1 has no sample model, or when it has a
		// second channel whose sample model is null.
		for (ArrayStore a : ds) {
			if (a.getChannel1SampleModel() == null
					|| a.hasChannel2() && a.getChannel2SampleModel() == null)
				missingSamples.add(a.getArrayName());
		}
		String[] opts = new String[] { "Continue", "Cancel" };
		if (!missingSamples.isEmpty()) {
			int opt = DialogUtils.showOptionDialog(
					"Samples for the following arrays could not be found,",
					missingSamples.toString(), "Warning", opts);
			// Only option 0, Continue, proceeds; any other result stops the run.
			if (opt != 0)
				return false;
		}
		String error = null;
		String[] options = new String[] { "Ignore", "Ignore all", "Cancel" };
		// response persists across iterations. Once the user picks Ignore all (1), no further
		// dialog appears and every later failing comparison is removed.
		int response = -1;
		// The iterator lets failing comparisons be removed in place from the caller's list, which
		// the caller then runs.
		for (Iterator<Comparison> it = comparisons.iterator(); it.hasNext();) {
			Comparison c = it.next();
			Pair<List<Sample>, List<Sample>> pair = c.partition(samples);
			if (pair.first.isEmpty())
				error = "No samples match the left side of the comparison "
						+ c.getName();
			else if (pair.second.isEmpty())
				error = "No samples match the right side of the comparison "
						+ c.getName();
			if (error != null && response != 1)
				response = ApplicationUi.getInstance().showChoice(error,
						"Error", options);
			if (error != null) {
				// Ignore (0) and Ignore all (1) drop this comparison, and Cancel (2) aborts the
				// run. Any other response keeps the comparison.
				switch (response) {
				case 0:
				case 1:
					it.remove();
					break;
				case 2:
					return false;
				}
			}
			// Reset so the next comparison is judged on its own sides.
			error = null;
		}
		// If every comparison was dropped there is nothing left to run.
		if (comparisons.isEmpty())
			return false;
		return true;
	}

	@Override
	protected void onViewAction() {
		// validateSelection may remove entries from this list before it is passed to
		// runComparison.
		List<Comparison> selectedSamples = getSelectedSamples();
		if (!validateSelection(selectedSamples))
			return;
		runComparison(selectedSamples);
	}

	private void runComparison(List<Comparison> selection) {
		final ArrayList<Comparison> pairs = new ArrayList<Comparison>(
				selection);
		// The probe rows checked in the tabbed pane restrict the comparison; an empty check list
		// aborts before any task starts.
		int[] selectedProbeIndices = listener.getCheckedProbeRows();
		if (selectedProbeIndices.length == 0)
			throw new AppException("No probes are selected");
		ComparisonTask analysis = new ComparisonTask(project, pairs,
				selectedProbeIndices) {

			@Override
			protected ComparisonResult doWork(ProgressHandler progress) {
				return super.doWork(progress);
			}

			@Override
			public void process(List<Comparison> chunks) {
				// Each published chunk refreshes the array table so its rows show progress.
				dataModel.fireTableDataChanged();
			}

			@Override
			protected void onFinished(boolean errorsHandled) {
				ComparisonResult result = getResult();
				// No frame opens when there is no result or when errors were already handled.
				if (result == null || errorsHandled)
					return;
				showResults(result);
			}
		};
		analysis.startTask(true);
	}

	private void showResults(ComparisonResult result) {
		ComparisonResultView view = new ComparisonResultView(result);
		JFrame frame = view.createFrame();
		// The frame is registered with the project before it becomes visible.
		project.registerFrame(frame);
		frame.setVisible(true);
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		// Differential Probes needs one or more selected comparisons; View Symbol Sets needs
		// exactly one.
		int selectionCount = getSelectedSamples().size();
		viewButton.setEnabled(selectionCount > 0);
		viewSymbolSetsButton.setEnabled(selectionCount == 1);
	}

	private List<Comparison> getSelectedSamples() {
		return ((ComparisonTableModel) model)
				.getSelectedComparisons();
	}

	/**
	 * Enrichment uses only the first selected comparison, matching the exactly-one rule in
	 * tableChanged.
	 */
	private EnrichmentResult computeResults(InputField input) {
		List<Comparison> selectedSamples = getSelectedSamples();
		if (!validateSelection(selectedSamples))
			return null;
		Comparison sample = selectedSamples.get(0);
		EnrichmentCalculator calculator = new EnrichmentCalculator(sample,
				getItems(), listener.getCheckedProbeRows());
		return calculator.enrich(input);
	}

}
