package bd.nexus;

import app.nexus.EventHub;
import app.client.DomainSession;
import app.client.ProjectImporter;
import app.framework.UpdateSettings;
import app.framework.license.License;
import app.io.TabDelimitedReader;
import bd.net.ServiceException;
import app.bratetix.FileSpec;
import app.bratetix.io.SampleDescriptor;
import bratetix.settings.SettingsStep;
import bratetix.settings.SettingsIO;
import nexus.data.ExperimentFactor;
import nexus.data.Project;
import nexus.data.SampleResults;
import nexus.data.KeyedValue;
import bd.nexus.io.indexed.ZoomSummaryReader;
import nexus.data.Sample;
import nexus.data.SampleQcMetrics;
import bd.nexus.data.organsim.ProbeMappingRegistry;
import app.nexus.io.FileSplitter;
import bd.nexus.io.affymip.AffymipLoader;
import bd.nexus.io.affyoncoscanv3.OncoscanV3Loader;
import app.nexus.ProviderRegistry;
import app.nexus.process.SegmentProcessor;
import app.nexus.process.IlluminaSampleLoader;
import app.nexus.process.AnalysisProcess;
import app.nexus.process.expresults.ExpResultWriter;
import app.nexus.process.expresults.ExpResults;
import bd.nexus.settings.ProcessFactory;
import bd.nexus.settings.ProcessSettings;
import bd.nexus.settings.affy.OschpTuScanSettings;
import bd.nexus.settings.custom.CustomDataType;
import bd.nexus.settings.custom.CustomDataTypes;
import bd.nexus.settings.expresults.ExpResultsProvider;
import nexus.settings.mutation.MutationSettings;
import nexus.settings.mutation.MutationProcessing;
import app.nexus.ui.ResultsViewController;
import app.nexus.ProjectManager;
import bd.nexus.ui.loader.CompletionListener;
import bd.nexus.ui.loader.ProjectSampleTableModel;
import bd.ui.UiInvoker;
import nexus.ui.options.OptionsManager;
import app.ui.ApplicationUi;
import app.ui.NullTaskMonitor;
import app.ui.InputField;
import app.ui.ProgressHandler;
import app.ui.StateRegistry;
import app.ui.ProgressDialog;
import app.ui.SubProgress;
import app.util.AppException;
import app.util.OperationFailedException;
import app.util.SetUtil;
import app.util.StringUtil;
import app.util.UserInputException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ProjectController {

	public static final int STEP_NONE     =  0;

	public static final int STEP_FORWARD  =  1;

	public static final int STEP_BACKWARD = -1;

	private static final String PLATFORM_ILLUMINA = "Illumina";

	private final Project project;
	private final ProjectSampleTableModel tableModel;
	private ResultsViewController resultsView;
	private EventHub eventHub = new EventHub(STEP_NONE, STEP_FORWARD, STEP_BACKWARD);
	private boolean forceShow;

	/**
	 * Create a project controller for a project that is already open
	 * (opened or created by the project manager).
	 *
	 * @param project the open project
	 */
	public ProjectController(Project project) {
		if (project == null)
			throw new IllegalArgumentException();

		init();
		this.project = project;

		tableModel = new ProjectSampleTableModel(project,
			java.util.Collections.<String>emptyList());

		// A successful sample load fires STEP_FORWARD and a failed load fires STEP_BACKWARD.
		tableModel.addUpdateListener(new CompletionListener() {
			@Override
			public void onComplete(boolean success) {
				eventHub.fireEvent(
					success ? STEP_FORWARD : STEP_BACKWARD);
			}
		});
	}

	/**
	 * Create a project controller for a project located in a given
	 * directory. The directory should contain an existing Nexus
	 * project.
	 *
	 * @param directory the project directory
	 * @param progress progress monitor use while loading samples and
	 *	 building UI
	 *
	 * @throws UserInputException if the directory doesn't contain an
	 *	 existing Nexus project
	 */
	public ProjectController(File directory, ProgressHandler progress)
		throws UserInputException {

		if (directory == null)
			throw new IllegalArgumentException();

		if (!Project.isProjectDirectory(directory))
			throw new UserInputException("Not a Nexus project directory");

		init();
		progress.setText("Loading project");
		project = new Project(directory.getAbsolutePath(), progress);
		progress.setValue(0);
		progress.setText("Building UI");
		Project.setCurrent(project, progress);

		tableModel = new ProjectSampleTableModel(project,
			java.util.Collections.<String>emptyList());

		// A successful sample load fires STEP_FORWARD and a failed load fires STEP_BACKWARD.
		tableModel.addUpdateListener(new CompletionListener() {
			@Override
			public void onComplete(boolean success) {
				eventHub.fireEvent(
					success ? STEP_FORWARD : STEP_BACKWARD);
			}
		});

		UpdateSettings.addRecentProject(directory.getPath());
	}

	/**
	 * Create a project controller for a project located in a given
	 * directory. No project should exist in that directory; a new
	 * project will be created there.
	 *
	 * @param directory the project directory
	 * @param name project's human-readable name
	 * @param notes project notes
	 *
	 * @throws UserInputException if there is already something in
	 *	 the directory or project directory cannot be
	 *	 created.
	 */
	public ProjectController(File directory, String name, String notes)
		throws UserInputException {

		if (directory == null)
			throw new IllegalArgumentException();

		// The target must not exist yet. mkdirs also creates missing parents and returns false if
		// creation fails.
		if (directory.exists())
			throw new UserInputException("File already exists where project was supposed to be created");

		// Only a filesystem root has no parent, so a root can never become a project.
		if (directory.getAbsoluteFile().getParentFile() == null)
			throw new UserInputException("Root directory cannot be a Nexus project directory");

		if (!directory.mkdirs())
			throw new UserInputException("Unable to create project files.  May be a file permission issue");

		init();

		project = new Project(directory.getAbsolutePath(), name, notes);

		Project.setCurrent(project, new NullTaskMonitor());

		tableModel = new ProjectSampleTableModel(project, java.util.Collections.<String>emptyList());

		// A successful sample load fires STEP_FORWARD and a failed load fires STEP_BACKWARD.
		tableModel.addUpdateListener(new CompletionListener() {
			@Override
			public void onComplete(boolean success) {
				eventHub.fireEvent(
					success ? STEP_FORWARD : STEP_BACKWARD);
			}
		});

		// Select the default gene set for new projects
		OptionsManager options = OptionsManager.getInstance();
		String defaultGeneSet = options.getDisplayOptions().getGenesTrack();

		// If the configured default gene set is not among the project's gene sets, nothing is
		// selected and the default is set to "genes.txt". The selection is committed either way.
		if (project.getOrganism().getGeneFileNames().contains(defaultGeneSet)) {
			options.setLine(defaultGeneSet);
		}
		else {
			// Otherwise fall back to genes.txt as the default gene set
			String fallback = "genes.txt";
			options.getDisplayOptions().setGenesTrack(fallback);
		}

		options.saveOptions(false);

		UpdateSettings.addRecentProject(directory.getPath());
	}

	/**
	 * Add a listener to be notified of certain events.
	 *
	 * @see #STEP_NONE
	 * @see #STEP_FORWARD
	 * @see #STEP_BACKWARD
	 */
	public void addListener(ChangeListener listener, int eventMask) {
		eventHub.addListener(listener, eventMask);
	}

	/**
	 * Remove a listener.
	 */
	public void removeChangeListener(ChangeListener listener, int eventMask) {
		eventHub.removeListener(listener, eventMask);
	}

	/**
	 * Check if the given name can be used as factor name and throw
	 * an exception if it cannot.
	 *
	 * @throws IllegalArgumentException if given name is
	 *	 <code>null</code> or empy
	 * @throws OperationFailedException if given name is already in use
	 *	 for a factor or is a reserved column name
	 */
	private void validateFactorName(String name) {
		if (name == null || name.length() == 0)
			throw new IllegalArgumentException();

		if (project.getFactor(name) != null)
			throw
				new OperationFailedException("Factor named '" +
					name.trim() + "' already exists.");

		if (java.util.Arrays.asList(ProjectSampleTableModel.getHeaderNames()).contains(name))
			throw new OperationFailedException(
				"'" + name + "' is a reserved column name.");
	}

	/**
	 * Add a custom factor with a given name to each sample in this
	 * project. The new factor values (for each sample) will initially
	 * be empty.
	 *
	 * @param name factor name
	 */
	public void addFactorToAll(String name, ProgressHandler progress) {
		validateFactorName(name);

		double samplesSize = project.getSamples().size();
		double pctComplete = 0;

		for (Sample sample : project.getSamples()) {
			sample.putAttribute(name, "");
			progress.setValue((++pctComplete) / samplesSize);
		}
	}

	/**
	 * Add sample to a sample queue. This is a helper method for
	 * samples setup that need to be performed after checks for
	 * duplicates are completed.
	 */
	private static void queueSample(final ArrayList<FileSpec> toLoadList,
			final ArrayList<String> duplicateNames,
			final ArrayList<Sample> dupliSamples,
			Sample sample,
			FileSpec descriptor) {
		// The new descriptor takes its name, folder and files from the incoming descriptor, and
		// its attributes, properties and mutation data from the existing sample. Empty attributes
		// therefore never overwrite values the user already entered.
		duplicateNames.add(descriptor.name);
		dupliSamples.add(sample);
		toLoadList.add(new FileSpec(
				descriptor.name,
				new HashMap((Map)sample.getAttributes()),
				descriptor.folder,
				new HashMap(0),
				new HashMap((Map)descriptor.fileMap),
				new HashMap((Map)sample.getExtra()),
				sample.getMutationProcessingType(),
				sample.buildSampleInfo().tag));
	}

	/**
	 * Rewrites both lists in place. Answers are indexed as 0 Ignore, 1 Replace, 2 Rename, 3 Ignore
	 * all, 4 Replace all and 5 Rename all. Answers below 3 apply to one sample only, and the
	 * others stick for the rest of the loop.
	 */
	public void resolveConflicts(List<FileSpec> toProcess, List<FileSpec> toStore) {
		List<FileSpec> newToProcess = new ArrayList<FileSpec>();
		List<FileSpec> newToStore = new ArrayList<FileSpec>();
		Map<String, String> renamedMap = new HashMap<String, String>();
		Map<String, Integer> ignoredReplaced = new HashMap<String, Integer>();
		final String[] choices = new String[] { "Ignore", "Replace", "Rename", "Ignore all", "Replace all", "Rename all" };
		Integer choice = null;
		// first, remove all conflicts on processing without storage
		for (FileSpec sample : toProcess) {
			Sample conflcitingSample = project.getSampleByName(sample.name);
			if (conflcitingSample == null) {
				newToProcess.add(sample);
				continue;
			}

			// An existing sample with no processor that is not also being stored is filled in
			// rather than duplicated, so no question is asked.
			if (conflcitingSample.getProcessingType().equals(
					"NoProcessingType")
					&& FileSpec.indexOfName(toStore,
							sample.name) == -1) {
				newToProcess.add(sample);
			} else {
				if (choice == null) {
					choice = ApplicationUi.getInstance().askChoice(
							"Sample "
									+ sample.name
									+ " already exists.  Please select how to proceed:",
							"Proceed", choices);
				}
				// The answer is remembered by name so the storage pass below reuses it for the
				// same sample instead of asking again.
				ignoredReplaced.put(sample.name, choice);
				if (choice == 0 || choice == 3) { // ignore
				} else if (choice == 1 || choice == 4) { // replace
					newToProcess.add(sample);
				} else {
					String mappedName = project.uniqueName(sample.name);
					FileSpec newDescriptor = sample.withName(mappedName);
					newToProcess.add(newDescriptor);
					renamedMap.put(sample.name, newDescriptor.name);
				}

				// reset choice on next step to ask the question again, or keep selected choice
				if (choice < 3) {
					choice = null;
				}
			}
		}

		// then, the same for solely storage
		for (FileSpec descriptor : toStore) {
			Sample conflcitingSample = project.getSampleByName(descriptor.name);
			if (conflcitingSample == null) {
				newToStore.add(descriptor);
				continue;
			}

			// In this pass, a conflict exists only when the existing sample already has a mutation
			// processing type or the same name is also being processed.
			if (conflcitingSample.getMutationProcessingType().equals("")
					&& FileSpec.indexOfName(toProcess,
							descriptor.name) == -1) {
				newToStore.add(descriptor);
			} else {
				if (ignoredReplaced.containsKey(descriptor.name)) {
					choice = ignoredReplaced.get(descriptor.name);
				} else if (choice == null) {
					choice = ApplicationUi.getInstance().askChoice(
							"Sample "
									+ descriptor.name
									+ " already exists.  Please select how to proceed:",
									"Proceed", choices);
				}

				if (choice == 0 || choice == 3) { // ignore
				} else if (choice == 1 || choice == 4) { // replace
					newToStore.add(descriptor);
				} else {
					// A sample renamed in the processing pass gets the same new name here, so its
					// processed and stored parts stay one sample. Otherwise a fresh unique name is
					// made.
					String newName = descriptor.name;
					String renamedToName = renamedMap.get(newName);
					if (renamedToName != null) {
						newName = renamedToName;
					} else {
						newName = project.uniqueName(descriptor.name);
					}
					newToStore.add(descriptor.withName(newName));
				}

				// reset choice on next step to ask the question again, or keep selected choice
				if (choice < 3) {
					choice = null;
				}
			}
		}

		toProcess.clear();
		toProcess.addAll(newToProcess);
		toStore.clear();
		toStore.addAll(newToStore);
	}

	/**
	 * Filters V in place against samples that already have expression data. Answers are indexed as
	 * 0 Ignore, 1 Replace, 2 Ignore all, 3 Replace all. Indexes 2 and 3 are kept for the rest of
	 * the list, so after "Ignore all" every later conflicting sample with expression data is
	 * dropped without asking.
	 */
	public void resolveExpressionConflicts(List<FileSpec> V) {
		List<FileSpec> newToLoad = new ArrayList<FileSpec>(V.size());
		final String[] expressionChoices = new String[] { "Ignore", "Replace", "Ignore all", "Replace all" };
		Integer expressionChoice = null;
		for (FileSpec descriptor : V) {
			Sample conflcitingSample = project.getSampleByName(descriptor.name);
			if (conflcitingSample == null) {
				newToLoad.add(descriptor);
				continue;
			}

			// in Replace All mode or no expression data loaded yet
			if ((expressionChoice != null && expressionChoice == 3) || !ExpResults.resultsExists(conflcitingSample)) {
				newToLoad.add(descriptor);
				continue;
			}

			if (expressionChoice == null) {
				expressionChoice = ApplicationUi.getInstance()
						.askChoice(
								"Sample "
										+ descriptor.name
										+ " already has expression data associated.\nPlease select how to proceed:",
								"Proceed", expressionChoices);

				if (expressionChoice == 1 || expressionChoice == 3) { // replace
					newToLoad.add(descriptor);
				}

				// reset choice on next step to ask the question again, or keep selected choice
				if (expressionChoice < 2) {
					expressionChoice = null;
				}
			}
		}

		V.clear();
		V.addAll(newToLoad);
	}



	/**
	 * Load sample data from the given list of {@link FileSpec}s.
	 */
	public void loadSampleData(List<FileSpec> V, ProgressHandler progress, boolean make_copies, boolean replace) {
		progress.setText("Loading sample data");
		ArrayList<FileSpec> toLoadList = new ArrayList<FileSpec>(V.size());
		final ArrayList<String> duplicateNames = new ArrayList<String>();
		final ArrayList<Sample> dupliSamples = new ArrayList<Sample>();
		Set<String> oldColumns = project.getFactorNames();
		Integer choice = null;
		ArrayList<String> duplicates = new ArrayList<String>();
		for (FileSpec descriptor : V) {
			Sample dupSample = project.getSampleByName(descriptor.name);
			if (dupSample == null) {
				toLoadList.add(descriptor);
				continue;
			}

			//already in the project but no processor associated
			if (dupSample.getProcessingType().equals("NoProcessingType")) {
				queueSample(toLoadList, duplicateNames, dupliSamples, dupSample, descriptor);
			} else if (make_copies) {
				String newName;
				duplicates.add(descriptor.name);
				Logger.getLogger(getClass().getName()).warning("sample name " + descriptor.name + " already exists, a copy of it added to the project");

				// Counts upward until a name is free. If "S_duplicate1" exists, the copy becomes
				// "S_duplicate2". The base is the existing sample's descriptor name.
				int i = 1;
				do {
					newName = dupSample.buildSampleInfo().name + "_duplicate" + Integer.toString(i);
					i++;
				}while (project.getSampleByName(newName) != null);

				toLoadList.add(descriptor.withName(newName));
			} else if (!replace) {
				queueSample(toLoadList, duplicateNames, dupliSamples, dupSample, descriptor);
			} else { //replace or ignore
				if (choice == null) {
					// Answers are indexed as 0 Yes, 1 No, 2 Yes to All, 3 No to All. Only 0 and 1
					// clear the choice so that the next conflict asks again.
					final String[] choices = new String[] { "Yes", "No", "Yes to All", "No to All"};
					choice = ApplicationUi.getInstance().askChoice(
							"Sample "
									+ descriptor.name
									+ " already exists.  Replace?", "Replace?",
							choices);
				}
				if (choice == 0 || choice == 2) { //yes /Yes to all
					queueSample(toLoadList, duplicateNames, dupliSamples, dupSample, descriptor);
				}
				if (choice == 0 || choice == 1) { //yes /No
					choice = null;
				}
			}
		}

		// Old entries must be deleted before addSample below, because the queued descriptors reuse
		// the same names. A sample's Seq Var files stay, as queueSample keeps its mutation data.
		// The removal and the adding both happen on the event thread, so that the Data Set table
		// never sees its rows change in the middle of a paint.
		onEventThread(new Runnable() {
			@Override
			public void run() {
				removeSamplesFromList(duplicateNames, true);
				// First, set up the samples in the project
				for (FileSpec descriptor : toLoadList) {
					project.importSample(descriptor);
					tableModel.setSelected(descriptor.name, true);
				}
			}
		});

		if (toLoadList.size() > 0) {
			// dupliSamples still holds the deleted Sample objects. Their attributes are copied
			// onto the newly added samples of the same name.
			putValuesOnNewSamples(dupliSamples);

			tableModel.reloadColumns(false, true);
			// Columns present now but absent before the load are added to the table.
			Set<String> newColumns = project.getFactorNames();
			newColumns.removeAll(oldColumns);

			for (String extraColumn : newColumns) {
				tableModel.addFactor(extraColumn);
			}

			for (FileSpec descriptor : toLoadList) {
				tableModel.setSelected(descriptor.name, true);
			}


			// defer checking acceptance: do a try-finally
			boolean loadedOK = false;

			// Second, load the data for the sample platform
			String dataType = toLoadList.get(0).folder;
			// Stays empty for Illumina and custom types. Illumina failures are handled by the
			// deferred removal in loadIlluminaSamples.
			Map<Sample, String> rejectedSamples = Collections.emptyMap();

			try {
				boolean hasMatchedData = toLoadList.get(0).fileMap
						.containsKey(
								"Matched Sample");

				if (dataType.equals(PLATFORM_ILLUMINA)
						|| dataType.equals("PennCNV Illumina")
						|| dataType.equals("Illumina ASCAT")) {
					loadIlluminaSamples(toLoadList, false, progress);
				} else if (dataType.equals("Affymetrix MIP")
						|| dataType.equals("Affymetrix MIP ASCAT")) {
					rejectedSamples = loadAffyMipSamples(toLoadList,
							hasMatchedData, progress);
				} else if (dataType
						.equals("Affymetrix OncoScan CBZIP")) {
					rejectedSamples = loadAffyMipSamples(toLoadList,
							hasMatchedData, progress);
				} else if (dataType
						.equals(OschpTuScanSettings.oschpTuScanName)
						|| dataType
						.equals("Affymetrix OSCHP-SNP-FASST2")) {
					final boolean fileIsPaired = toLoadList.get(0).fileMap
							.containsKey("Matched File");
					rejectedSamples = loadOncoscan(toLoadList,
							fileIsPaired, progress);
				} else {
					final CustomDataType dataSettings = CustomDataTypes.findCustomDataType(
							dataType);

					if (dataSettings != null) {
						if (dataSettings.isMultiple()
								|| dataSettings.getSampleColumnValue()
								.length() > 0) {
							applyCustomDataType(toLoadList,
									dataSettings.getRecord(),
									progress);
						}
					}
				}

				//rejected samples
				for (final Sample sample : rejectedSamples.keySet()) {
					// A rejected sample that replaced an existing one keeps its place and values and
					// loses only the rejected data; a rejected new sample is removed entirely.
					if (duplicateNames.contains(sample.getName())) {
						project.refreshSample(sample.getName());
					} else {
						onEventThread(new Runnable() {
							@Override
							public void run() {
								project.removeSample(sample.getName());
							}
						});
					}
				}

				project.commitPendingSamples();

				List<String> rejectedSampleDescriptor = new ArrayList<String>();
				for (final Sample sample : rejectedSamples.keySet()) {
					rejectedSampleDescriptor.add(sample
							.getName()
							+ " was rejected because "
							+ rejectedSamples.get(sample));
				}

				for (final String name : duplicates) {
					rejectedSampleDescriptor
				.add("duplicate sample was added with changed name: " + name);
				}

				if (!rejectedSampleDescriptor.isEmpty())
					ApplicationUi.getInstance().showErrors(
							"Rejected Samples",
							rejectedSampleDescriptor);

				loadedOK = true;
			} catch (final IOException e) {
				throw new OperationFailedException(e);
			} finally {
				if (!loadedOK) {
					onEventThread(new Runnable() {
						@Override
						public void run() {
							for (final FileSpec descriptor : toLoadList) {
								if (project.getSampleByName(descriptor.name) != null) { // may've been removed?
									project.removeSample(descriptor.name);
								}
							}
						}
					});

					project.commitPendingSamples();
				}
			}
		}
	}

	public void removeSamples(List<String> sampleNames, ProgressHandler progress) {
		for (int i = 0; i < sampleNames.size(); i++) {
			project.removeSample(sampleNames.get(i));
			progress.setValue((i + 1) / (double) sampleNames.size());
		}
		tableModel.fireTableDataChanged();
	}

	/**
	 * Processes the listed samples like {@link #processSamples}, but always
	 * shows the results view afterwards.
	 */
	public boolean processAll(ProgressHandler progress) {
		this.forceShow = true;
		boolean ret = processSamples(progress, true, true, true);
		this.forceShow = false;
		return ret;
	}

	/**
	 * Processes and shows the samples ticked in the table. The method returns false when none is
	 * ticked, even though processing itself succeeded. Probe indices are loaded per sample, and
	 * cancelling stops loading and skips the results view.
	 */
	public boolean processSamples(ProgressHandler progress, boolean detectCN, boolean detectMutations, boolean detectExpResults) {
		List<Sample> toProcess = tableModel.getSelectedSamples();
		if(processWithOptions(toProcess, progress, detectCN, detectMutations, detectExpResults)){
			//post-analysis only if some samples have been processed
			if (toProcess.isEmpty()) {
				return false;
			}
			// Make sure we load mappings
			ProbeMappingRegistry model = project.getOrganism().getProbeMappings();
			if (model.collectUnloaded(new ArrayList())) {
				model.loadProbeMappings(progress);
			}
			// Preload probe indices
			progress.setText("Loading probe indices");
			progress.setValue(0);

			Map<Sample, ZoomSummaryReader> indices = new HashMap<Sample, ZoomSummaryReader>();
			int i = 0;
			for (Sample s : toProcess) {
				ZoomSummaryReader index = new ZoomSummaryReader(s.getIvgFile("probes"), "probes");
				indices.put(s, index);

				if (progress.isCancelled()) break;
				i++;
				progress.setValue(i / (double)toProcess.size());
			}

			if (!progress.isCancelled()) {
				progress.setText("Loading checked probe tracks");
				List<KeyedValue<String>> probeTracks =
						project.getOrganism().getProbeMappings().getMappingEntries();

				progress.setText("Setting up display ...");

				// show the results unless the option suppresses it for a single sample
				OptionsManager options=OptionsManager.getInstance();
				// The view is skipped only when the option is set, exactly one sample was
				// processed, and the call did not come from processAll.
				if(!options.getDataOptions().isShowSampleDrillDown()||toProcess.size()>1||this.forceShow){
					progress.setText("Loading results");
					progress.setValue(0);

					ResultsViewController v = new ResultsViewController(new SampleResults(
							toProcess, project.getSamples(), progress),
							indices, probeTracks);

					if (progress.isCancelled())
						return false;
					resultsView = v;
					ProjectManager.getInstance().getSampleService().setResultsController(v);
					eventHub.fireEvent(0);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Throws on the first descriptor whose mutation data type differs from desiredType.
	 */
	private static void checkProcessingType(List<FileSpec> V, String desiredType) {
		for (FileSpec descriptor : V) {
			if (!descriptor.version.equals(desiredType))
				throw new OperationFailedException("processing type should be " + desiredType);
		}
	}

	/**
	 * Add a copy of a sample to a sample queue, keeping the processing type
	 * and files of the existing sample.
	 */
	private static void queueSampleCopy(final ArrayList<FileSpec> toLoadList,
			final ArrayList<String> duplicateNames,
			final ArrayList<Sample> dupliSamples,
			Sample sample,
			FileSpec descriptor) {
		duplicateNames.add(descriptor.name);
		dupliSamples.add(sample);
		// The sample's QC values, its quality and chip summary values, reach its attributes only
		// when its descriptor is written, so they are taken as they stand.
		Map<String, String> attributes = new HashMap<String, String>(sample.getAttributes());
		attributes.putAll(sample.getQcMetrics().toMap());
		toLoadList.add(new FileSpec(
				descriptor.name,
				attributes,
				sample.getProcessingType(),
				new HashMap(sample.buildSampleInfo().options),
				new HashMap((Map)sample.getFileMap()),
				new HashMap((Map)sample.getExtra()),
				descriptor.version,
				descriptor.tag));
	}

	/**
	 * All descriptors must share the first descriptor's mutation data type. That value selects the one
	 * MutationSettings used to load the whole batch, and an empty V returns before V.get(0) is
	 * read.
	 */
	public void addSamples(List<FileSpec> V, ProgressHandler progress, boolean make_copies, boolean replace) {
		if (V.isEmpty())
			return;

		ArrayList<FileSpec> toLoadList = new ArrayList<FileSpec>(V.size());
		final ArrayList<String> duplicateNames = new ArrayList<String>();
		final ArrayList<Sample> dupliSamples = new ArrayList<Sample>();
		Set<String> oldColumns = project.getFactorNames();
		Integer choice = null;

		ArrayList<String> duplicates = new ArrayList<String>();
		final String processingType = V.get(0).version;

		checkProcessingType(V, processingType);

		for (FileSpec descriptor : V) {
			Sample dupSample = project.getSampleByName(descriptor.name);
			if (dupSample == null) {
				toLoadList.add(descriptor);
				continue;
			}

			// An existing sample with no mutation processing type is re-queued with its own
			// processing type and files, taking only the mutation fields from the new descriptor.
			if (dupSample.getMutationProcessingType().equals(""))
				//yet sample is not processed
			{
				queueSampleCopy(toLoadList, duplicateNames, dupliSamples, dupSample, descriptor);
			} else {
				if (make_copies) {
					String newName;
					duplicates.add(descriptor.name);
					Logger.getLogger(getClass().getName()).warning("sample name " + descriptor.name + " already exists, a copy of it added to the project");

					int i = 1;
					do {
						newName = dupSample.buildSampleInfo().name + "_duplicate" + Integer.toString(i);
						i++;
					}while (project.getSampleByName(newName) != null);

					toLoadList.add(descriptor.withName(newName));

				} else if (!replace) {
					queueSampleCopy(toLoadList, duplicateNames, dupliSamples, dupSample, descriptor);
				} else { //replace or ignore
					if (choice == null) {
						final String[] choices = new String[] { "Yes","No", "Yes to All", "No to All"};
						choice = ApplicationUi.getInstance().askChoice(
								"Sample " + descriptor.name + " already exists.  Replace?",
								"Replace?", choices);
					}
					if (choice == 0 || choice == 2) { //yes
						queueSampleCopy(toLoadList, duplicateNames, dupliSamples, dupSample, descriptor);
					}
					if (choice == 0 || choice == 1) { //yes /No
						choice = null;
					}
				}
			}
		}

		// This passes false for deleteData, while loadSampleData passes true. queueSampleCopy
		// keeps the existing sample's file map, so those files are still referenced. As in
		// loadSampleData, the samples are removed and added on the event thread.
		onEventThread(new Runnable() {
			@Override
			public void run() {
				removeSamplesFromList(duplicateNames, false);
				for (FileSpec descriptor : toLoadList) {
					project.importMutation(descriptor);
					tableModel.setSelected(descriptor.name, true);
				}
			}
		});

		if (toLoadList.size() > 0) {
			putValuesOnNewSamples(dupliSamples);

			Set<String> newColumns = project.getFactorNames();
			newColumns.removeAll(oldColumns);
			for (String extraColumn : newColumns) {
				tableModel.addFactor(extraColumn);
			}

			tableModel.reloadColumns(false, true);
			for (FileSpec descriptor : toLoadList) {
				tableModel.setSelected(descriptor.name, true);
			}
		}

		if(!duplicates.isEmpty()){
			StringBuilder status=new StringBuilder();
			status.append(Integer.toString(duplicates.size()));
			status.append(" duplicates were found. They were added to the project with changed names.");
			for(final String name:duplicates){
				status.append(System.getProperty("line.separator"));
				status.append("  "+name);
			}
			ApplicationUi.getInstance().showMessage(status.toString(), "Samples");
		}

		MutationSettings factory =ProviderRegistry.getProvider().getMutationSettings();
		factory.load();
		final MutationProcessing selectedSettings = factory.getOrNull(processingType);
		// Every descriptor returned by loadSamples is checked, and every descriptor of the load when
		// the load fails, before the failure is passed on. A returned sample is saved only if
		// it exists and has mutations; one with copy-number data keeps it and loses only the Seq Var
		// load, and any other returned sample is removed from the project.
		List<FileSpec> rest = toLoadList;
		RuntimeException failure = null;
		try {
			rest = selectedSettings.processAll(project.getDirectory().getPath(), toLoadList, progress);
		} catch (RuntimeException e) {
			failure = e;
		}
		for(final FileSpec sample_void: rest){

			final Sample loadedSample=project.getSampleByName(sample_void.name);
			if(loadedSample==null){
				project.removeSample(sample_void.name);
			}
			else if(loadedSample.hasMutationData()){
				loadedSample.writeDescriptor("ProjectController");
			}
			else if(loadedSample.hasProcessingType()){
				loadedSample.updateFrom(sample_void.copyWith(sample_void.name, sample_void.folder, "", null));
				loadedSample.deleteMutationFiles();
				loadedSample.writeDescriptor("ProjectController");
			}
			else{
				onEventThread(new Runnable() {
					@Override
					public void run() {
						project.removeSample(sample_void.name);
					}
				});
			}
		}
		if (failure != null)
			throw failure;
	}


	/**
	 * Each failure is reported in the returned messages, and the remaining samples are still
	 * handled. Expression detection state is reset so the stored result is picked up on the next
	 * detection.
	 */
	public List<String> storeExpressionResults(List<FileSpec> V) {
		List<String> messages = new ArrayList<String>(V.size());
		for (FileSpec descriptor : V) {
			final String sampleName = descriptor.name;
			Sample s = project.getSampleByName(sampleName);
			if (s == null) {
				messages.add("Sample " + sampleName + " doesn't exist");
				continue;
			}

			try {
				SampleDescriptor.writeSample(new File(s
						.getDirectory(), "descriptor-exp-result.set"), descriptor,
						"Sample");

				ExpResults.removeResultsFile(s);
			} catch (IOException ex) {
				messages.add("Unable to store expression result for "
						+ sampleName + ": " + ex.getMessage());
			}
		}
		tableModel.reloadColumns(false, true);
		return messages;
	}

	public ResultsViewController getResultsView() {
		return resultsView;
	}

	/**
	 * Removes the given factors' values from every sample and logs the action, then removes the
	 * factors from the project.
	 */
	public void deleteSamples(String[] factorsToDelete, ProgressHandler progress) {
		List<Sample> samples = project.getSamples();
		progress.setText("Deleting ...");
		double pctComplete = 0.0;
		double samplesSize = samples.size();
		progress.setValue(0);

		for (Sample s : samples) {
			for(String name: factorsToDelete) {
				s.removeAttribute(name);
			}
			s.logAction("Delete");
			progress.setValue((++pctComplete) / samplesSize);
		}

		for(String factor: factorsToDelete){
			project.removeFactor(factor);
		}
	}

	/**
	 * This is the same as deleteSamples, except that the project's factor definitions are left in
	 * place.
	 */
	public void deleteSamplesOnly(String[] factorsToDelete, ProgressHandler progress) {
		List<Sample> samples = project.getSamples();

		progress.setText("Deleting ...");

		double pctComplete = 0.0;
		double samplesSize = samples.size();

		progress.setValue(0);

		for (Sample s : samples) {
			for(String factor: factorsToDelete){
				s.removeAttribute(factor);
			}
			s.logAction("Delete");
			progress.setValue((++pctComplete) / samplesSize);
		}
	}

	public void removeFactors(String[] factorsToDelete) {
		for(String factor : factorsToDelete){
			project.removeFactor(factor);
		}
	}

	/**
	 * Rename a factor.
	 *
	 * @param oldName old factor name
	 * @param newName new factor name
	 * @param progress progress monitor
	 */
	public void renameFactor(String oldName, String newName, ProgressHandler progress) {
		// Returns before validation when the names are equal, because an existing factor name
		// would fail validateFactorName.
		if(oldName.equals(newName)) {
			return;
		}
		validateFactorName(newName);
		List<Sample> samples = project.getSamples();
		double pctComplete = 0.0;
		double samplesSize = samples.size();
		for (Sample s : samples) {
			s.putAttribute(newName, s.getAttributes().get(oldName));
			s.removeAttribute(oldName);
			// Renaming to or from a gender factor marks the sample's attributes changed.
			if("Gender".equals(newName) || "Control Gender".equals(newName)
					|| "Gender".equals(oldName) || "Control Gender".equals(oldName)) {
				s.writeDescriptor("ProjectController");
			}
			s.logAction("Rename Factor");
			progress.setValue((++pctComplete) / samplesSize);
		}
		project.renameFactor(oldName, newName);
	}

	/**
	 * Move the tag node of a linked factor to another factor and link the
	 * factors in the project.
	 */
	public void moveFactor(String linkedFactorName, String destFactorName) {
		ExperimentFactor dest = project.getFactor(destFactorName);
		ExperimentFactor source = project.getFactor(linkedFactorName);

		// The tag node moves only if the linked factor has one. Otherwise the destination keeps
		// its own.
		Node tag = source.getNode();
		if (tag != null) {
			dest.setNode(tag);
		}

		project.saveFactors();
	}

	/**
	 * Mark sample with the given names as completed.
	 */
	public void markCompleted(List<String> sampleNames) {
		// Every name must belong to a project sample, because getSample's result is used directly.
		for (String name : sampleNames) {
			Sample s = project.getSampleByName(name);
			project.getSettings().getTableState().setState(s.getName(), StateRegistry.STATE_COMPLETE);
		}
		tableModel.fireTableDataChanged();
	}

	/**
	 * Reset the samples with the given names.
	 */
	public void resetSamples(List<String> sampleNames) {
		for (String name : sampleNames) {
			Sample s = project.getSampleByName(name);
			s.reset();
		}
		tableModel.fireTableDataChanged();
	}

	/**
	 * Given a list of samples, check linked data files for samples in the list and return sample names of samples with
	 * missing data files.
	 */
	public List<String> findMissingFiles(List<String> sampleNames) {
		List<String> culpritSamples = new ArrayList<String>();

		List<Sample> samples = new ArrayList<Sample>(sampleNames.size());
		for (String name : sampleNames) {
			samples.add(project.getSampleByName(name));
		}

		Map<ProcessSettings, List<Sample>> map = groupByProcessType(samples);

		Iterator<ProcessSettings> it = map.keySet().iterator();
		while (it.hasNext()) {
			ProcessSettings key = it.next();
			List<Sample> samps = map.get(key);

			for (Sample sample : samps) {
				for(Map.Entry<String, String> entry : sample.getFileMap().entrySet()) {
					// skip entries that are not data files
					if(!SampleDescriptor.isFileColumn (entry.getKey())) {
						continue;
					}
					String fileName = entry.getValue();
					File file = new File (fileName);
					if(!file.exists()) {
						culpritSamples.add(sample.getName());
						break;
					}
				}
			}
		}
		return culpritSamples;
	}

	/**
	 * Sets the attribute specified for all samples in the list
	 */
	public void setAttributeForAll(List<Sample> samples, String attributeName, String attributeValue) {
		// Each sample is saved right after its attribute changes.
		for (Sample sample : samples) {
			sample.getAttributes().put(attributeName,
					attributeValue);
			sample.writeDescriptor("ProjectController");
		}
	}

	/**
	 * return the atribute type  given the attribute value
	 */
	@SuppressWarnings("unchecked")
	private Class inferType(String str) {

		if (str == null || "".equals(str)) {
			return null;
		}

		// try int
		try {
			Integer.parseInt(str);
			return Integer.class;
		} catch (NumberFormatException e) {
			// ignore
		}

		// try double
		try {
			Double.parseDouble(str);
			return Double.class;
		} catch (NumberFormatException e) {
			// ignore
		}

		// try Boolean
		if ("true".equalsIgnoreCase(str) || "false".equalsIgnoreCase(str)) {
			return Boolean.class;
		}

		//if not true, false, double or int then we keep as a String
		return String.class;
	}

	/**
	 * Given a factor, checks all samples for the atribute value and updates type for this factor
	 * specifies if type has changed.
	 */
	@SuppressWarnings("unchecked")
	public boolean updateFactorType(String factorName) {
		ExperimentFactor factor = project.getFactor(factorName);
		Class factorType = factor.getType();
		Class type = null;

		for (Sample sample : project.getSamples()) {
			String attributeValue = sample.getAttribute(factorName);

			Class attributeType = inferType(attributeValue);

			if (attributeType == null) {
				continue; // no value for this sample
			}

			if (type == null) { // for first sample
				type = attributeType;
			} else if (Integer.class.equals(type) && Double.class.equals(attributeType)){
				// update type from int to double when initial values for different samples disagree
				type = attributeType;
			} else if (Double.class.equals(type) && Integer.class.equals(attributeType)){
				// do not update (do not downgrade from double to int)
			} else if (String.class.equals(type) || (type.equals(attributeType))) {
				// do nothing in this case so remains string if string or same type as previous
			} else {
				// types disagree across samples, so fall back to String
				type = String.class;
			}
		}

		if (type == null) {
			type = String.class;
		}

		factor.setType(type);
		// return true if type has changed
		if (factorType == null) {
			return true;
		} else {
			return !factorType.equals(type);
		}
	}

	/**
	 * Update or add factor values to samples.
	 * <p/>
	 * Names of factors and values will be taken from map elements other than "Sample Name" or "Sample".
	 * <p/>
	 * If {@code replace} is false, only factors that don't exist in the project yet are set. If all factors
	 * already exist and {@code replace} is false, does nothing.
	 * <p/>
	 * Sample name is taken from the "Sample" field ("Sample Name" is also accepted).
	 *
	 *
	 * @param factorValues the values
	 * @param replace       replace values of existing factors?
	 */
	public void applyFactorValues(List<Map<String, String>> factorValues, boolean replace) {
		if (factorValues.isEmpty()) {
			return;
		}

		// Get column names from the data
		Set<String> columns = new HashSet<String>(factorValues.get(0).keySet());

		boolean hasSampleName = columns.remove("Sample");

		if (!hasSampleName) {
			columns.remove("Sample Name");
		}

		Set<String> existingColumns = project.getFactorNames();

		Set<String> intersection = SetUtil.intersection(columns, existingColumns);

		if (columns.isEmpty()) {
			return; // we don't have any columns to update!
		}

		// When every column is already a factor and replace is false, there is nothing to set.
		if (columns.size() == intersection.size() && !replace) {
			return;
		}

		for (Map<String, String> valuesForSample : factorValues) {
			String sampleName = valuesForSample.get(hasSampleName ? "Sample" : "Sample Name");

			// This matters only when "Sample Name" is the key and empty for this row. In that case
			// "Sample" is tried instead.
			if (sampleName == null || sampleName.length() == 0) {
				sampleName = valuesForSample.get("Sample");
			}
			if (sampleName == null) {
				continue; // no sample name? move on!
			}

			// The file's name is sanitized the same way sample names are, so that it matches a
			// project sample.
			Sample sample = project.getSampleByName(FileSpec
					.sanitizeName(sampleName));

			if (sample == null) {
				continue; // sample not in project
			}

			for (final String factorName: columns) {
				if (replace || !intersection.contains(factorName)) {
					sample.getAttributes().put(factorName,
							valuesForSample.get(factorName));

					project.setFactorValue(factorName, valuesForSample.get(factorName));

					sample.writeDescriptor("ProjectController");
				}
			}
		}

		project.saveFactors();

		// Only columns that were not factors before this call are added to the table.
		for (String c : columns) {
			if (!existingColumns.contains(c)) {
				tableModel.addFactor(
						c);
			}
		}

		tableModel.reloadColumns(false, true);
	}

	/**
	 * Load factor values from a tab delimited file. The file should have a column named "Sample Name". As an
	 * alternative, "Sample" is accepted too.
	 *
	 * @param file a tab delimited file to load factor values from
	 * @return the list of maps, one per sample found in the file. Each map contains values for sample; keys are column
	 *         names
	 * @throws UserInputException if the file has no "Sample Name" or "Sample" column
	 */
	public List<Map<String, String>> loadFactorFile(File file) throws UserInputException {
		final TabDelimitedReader V = new TabDelimitedReader(
				file);
		if (!V.getHeaders().contains("Sample Name")
				&& !V.getHeaders().contains("Sample")) {
			throw new UserInputException("Unable to load factor file " + file + ".\n"
					+ "File must contain a column named \"Sample Name\" or \"Sample\".");
		}

		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Map<String, String> srcPropertyMap : V) {
			result.add(normalizeRow(srcPropertyMap));
		}
		return result;
	}

	/**
	 * Keys and values are trimmed, so " Age " becomes "Age". Null or blank headers are dropped and
	 * null values become "". Two headers equal after trimming keep the later value.
	 */
	private static Map<String, String> normalizeRow(Map<String, String> srcPropertyMap) {
		final Map<String, String> normalized = new HashMap<String, String>();
		for (final Map.Entry<String, String> entry: srcPropertyMap.entrySet()) {
			if (entry.getKey() != null) {
				String header = entry.getKey().trim();
				if (header.length() > 0) {
					String value = entry.getValue();
					normalized.put(header, value == null ? "" : value.trim());
				}
			}
		}

		return normalized;
	}

	public void updateColumns(final List<String> columnsList) {
		tableModel.getFactorColumns().clear();
		tableModel.getFactorColumns().addAll(columnsList);
		tableModel.fireColumnListChanged();
	}

	/**
	 * Samples are looked up by descriptor name, and all of them are loaded with the first
	 * descriptor's folder as the data type.
	 */
	private void applyCustomDataType(final List<FileSpec> V,
			Map<String, String> extMap, ProgressHandler progress) throws IOException {
		List<Sample> samples = new ArrayList<Sample>(V.size());
		for (final FileSpec descriptor: V) {
			samples.add(project.getSampleByName(descriptor.name));
		}

		new FileSplitter(V.get(0).folder, extMap).splitByFile
		(samples, progress);
	}

	/**
	 * When the Illumina loader reports failure, the samples are not removed at once, so the
	 * rejected map stays empty for this platform.
	 */
	private void loadIlluminaSamples(List<FileSpec> V,
			boolean paired, ProgressHandler progress) throws IOException {
		final List<Sample> samples = toSamples(V);

		final IlluminaSampleLoader data = new IlluminaSampleLoader();
		final boolean loaded = data.load(samples, paired,
				progress);

		if (!loaded) {
			removeSamplesLater(samples);
		}
	}

	private List<Sample> toSamples(List<FileSpec> V) {
		List<Sample> samples = new ArrayList<Sample>(V.size());
		for (final FileSpec descriptor: V) {
			samples.add(project.getSampleByName(descriptor.name));
		}
		return samples;
	}

	private Map<Sample, String> loadAffyMipSamples
	(List<FileSpec> V, boolean paired, ProgressHandler progress) {
		return new AffymipLoader().split(
				toSamples(V), paired, progress);
	}

	/**
	 * Gender is filled only if at least one sample was accepted. It is set on every loaded sample,
	 * including rejected ones, from the "OS-Y gender call" QC value, empty without one. The caller
	 * removes or restores the rejected samples.
	 */
	private Map<Sample, String> loadOncoscan
	(List<FileSpec> V, boolean paired, ProgressHandler progress) throws IOException {
		final List<Sample> samples = toSamples(V);
		final Map<Sample, String> rejects =
                new OncoscanV3Loader()
					.loadSamples(samples, paired, progress);

		if (rejects.size() == V.size()) { // rejected all
			return rejects;
		}

		if (project.getFactor("Gender") == null) {
			// The Gender factor is created through the application's current controller, and the
			// column is added to this table.
			addFactorToAll(
					"Gender", new NullTaskMonitor());
			tableModel.addFactor(
					"Gender");
		}

		// put data in gender
		for (final Sample sample : samples) {
			final Object call = sample.getQcMetrics().getChipSummaryValueByKey("OS-Y gender call");
			sample.putAttribute("Gender", call == null ? "" : (String)call);
		}

		return rejects;
	}

	private void removeSamplesLaterAll(final List<Sample> samples
			) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (final Sample sample: samples) {
					project.removeSample(sample.getName());
				}
			}
		});
	}

	/**
	 * Runs the work on the event thread, where the Data Set table reads the samples as it paints,
	 * and waits for it. What the work throws is thrown here as it was, so that a failed load still
	 * shows its own message.
	 */
	private static void onEventThread(final Runnable work) {
		final RuntimeException[] failure = new RuntimeException[1];
		UiInvoker.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					work.run();
				} catch (RuntimeException e) {
					failure[0] = e;
				}
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	/**
	 * Removal runs later on the Swing event thread. A sample is removed if its raw file is
	 * missing, or if it has matched data and its matched raw file is missing. Samples whose files
	 * exist are kept.
	 */
	private void removeSamplesLater(final List<Sample> samples
			) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (final Sample sample: samples) {
					final boolean matched = IlluminaSampleLoader.hasMatchedSample(sample.buildSampleInfo().fileMap);

					// remove samples whose raw (or matched raw) data is missing
					boolean include = true;
					if (sample.getTxtFile("raw").exists()) {
						if (!matched || sample.getTxtFile("matched_raw").exists()) {
							include = false;
						}
					}

					if (include)
						project.removeSample(sample.getName());
				}
			}
		});
	}

	public void removeSamplesByName(List<String> sampleNames) {
		if (sampleNames.size() > 0) {
			for (String name : sampleNames) {
				project.removeSample(name);
			}
		}
	}
	private void putValuesOnNewSamples(List<Sample> dupliSamples) {
		for (Sample sample : dupliSamples) {
			if (sample == null) {
				continue;
			}
			Sample newSample = project.getSampleByName(sample.getName());
			if (newSample == null) {
				continue;
			}
			// The QC metrics the sample keeps among its values are no factors, as in Project.addSample.
			Set<String> metrics = new SampleQcMetrics(sample, sample.getAttributes()).toMap().keySet();
			for (String att : sample.getAttributes().keySet()) {
				if (metrics.contains(att))
					continue;
				String value = sample.getAttribute(att);
				newSample.putAttribute(att, value);
			}
		}
	}

	private void removeSamplesFromList(List<String> sampleNames, boolean deleteData) {
		for(int i=0 ; i<sampleNames.size(); i++){
			Sample sample = project.getSampleByName(sampleNames.get(i));
			// Seq Var files stay only for a sample whose folder the new one takes, of the same name.
			if (deleteData && sample != null && !(sample.hasAnalysis() && sample.getName().equals(sampleNames.get(i))))
				project.removeSample(sampleNames.get(i));
			else
				project.detachSample(sampleNames.get(i), !deleteData);
		}
	}
	/**
	 * Removes every sample currently in the table from the project.
	 */
	public void reloadAll() {
		removeSamplesByName(namesOf(project.getSamples()));
	}

	private List<String> namesOf(List<Sample> samples_) {
		List<String> names = new ArrayList<String>();

		for (final Sample sample: samples_) {
			names.add(sample.getName());
		}

		return names;
	}

	private void init() {

	}

	public Project getProject() {
		return project;
	}

	public ProjectSampleTableModel getTableModel() {
		return tableModel;
	}

	private String[] getSampleNames() {
		List<Sample> samples = project.getSamples();
		String[] names = new String[samples.size()];

		for (int i=0; i<samples.size(); i++) {
			names[i] = samples.get(i).getName();
		}

		return names;
	}

	public void saveState(ProgressHandler progress) {
		progress.setText("Saving options and UI state");
		OptionsManager.getInstance().modified = false;
		// The table's current row order is stored in the UI state before the project is saved, so
		// it is written with the project.
		project.getUiState().setSampleSelection(
				getSampleNames());
		project.save(progress);
		OptionsManager.getInstance().saveOptions(false);
	}

	public void refreshTable(boolean fullRefresh) {
		if (fullRefresh) {
			tableModel.fireTableStructureChanged();
		}
		else {
			tableModel.fireTableDataChanged();
		}
	}
	/**
	 * Download samples from the server.
	 *
	 * @param ids id's of samples
	 * @param session the server session
	 * @param owners owners of the samples
	 * @param progress progress monitor
	 */
	public void downloadSamples(List<String> ids, DomainSession session, List<String> owners, ProgressHandler progress, boolean make_copies, String streamId) {
		// A null result ends the method without any message. When duplicate names are reported,
		// the project is not reloaded. Server and input errors are rethrown as
		// OperationFailedException.
		ProjectImporter downloader = new ProjectImporter(session);
		try {
			List<String> duplicates = downloader.downloadAndUnpack(project, ids, owners, progress, streamId);
			if  (duplicates == null){
				return;
			}

			if (!duplicates.isEmpty()){
				String duplicatedNames=StringUtil.joinWithBr(duplicates.toArray());

				ApplicationUi.getInstance().showWarning(
						"Current project already contains sampes with following names:"+duplicatedNames+"<BR>"+
								" Download failed", "Download Failed", false);
			}else {
				project.reloadSamples();
				tableModel.reloadColumns(true, make_copies);
			}
		} catch (UserInputException e) {
			throw new OperationFailedException(e);
		} catch (ServiceException e) {
			throw new OperationFailedException("Download failed. "+ServiceException.simpleCauseString());
		}
	}

	public boolean processCollection(Collection<Sample> samples, ProgressHandler progress) {
		return processWithOptions(samples, progress, true, true, true);
	}

	/**
	 * A sample can land in more than one of the three lists, since each list is filled by its own
	 * independent test. ok starts false and only analyzeData sets it first, so mutation and
	 * expression detection run only when detectCN is true and copy-number analysis succeeded.
	 */
	public boolean processWithOptions(Collection<Sample> samples, ProgressHandler progress,
			boolean detectCN, boolean detectMutations, boolean detectExpResults) {
		List<Sample> toProcess = new ArrayList<Sample>();
		List<Sample> toDetctMutations = new ArrayList<Sample>();
		List<Sample> toDetectExp = new ArrayList<Sample>();

		for(Sample sample: samples){
			// only samples with a processor associated are processed
			if(!sample.getProcessingType().equals("NoProcessingType"))
				toProcess.add(sample);

			// samples with a mutation processing type
			if(!sample.getMutationProcessingType().equals(""))
				toDetctMutations.add(sample);

			// Samples with no expression result location are left out of expression detection.
			if (ExpResults.descriptorExists(sample)) {
				toDetectExp.add(sample);
			}
		}

		boolean ok = false;

		if (detectCN) {
			ok = analyzeData(toProcess, progress);
		}

		// This runs only if the previous stage returned true, so a failure or cancellation in one
		// stage skips the later stages.
		if (detectMutations && ok) {
			ok = detectMutations(toDetctMutations, progress);
		}

		if (detectExpResults && ok)
			ok = detectExpressionResults(toDetectExp, progress);

		return ok && !progress.isCancelled();
	}

	/**
	 * Only samples not yet detected are run. An undefined processing type produces one warning per
	 * distinct type and that sample is skipped. When nothing is left to run, timePerUnit is
	 * infinite but unused.
	 */
	private boolean detectMutations(Collection<Sample> toDetctMutations, ProgressHandler progress) {
		List<String> warnings = new ArrayList<String>();
		List<Sample> valueSamples = new ArrayList<Sample>();
		for(Sample sample : toDetctMutations){
			if(!sample.hasMutationData())
				valueSamples.add(sample);
		}
		double timePerUnit = 1.0 / valueSamples.size();
		int doneUnits = 0;

		progress.setValue(0);
		progress.setText("Detecting mutations");

		final MutationSettings factory =
                ProviderRegistry.getProvider().getMutationSettings();
		factory.load();
		for(Sample sample : valueSamples) {
			if(progress.isCancelled())
				return false;
			String process_type=sample.getMutationProcessingType();

			final MutationProcessing mutSettings = factory.getOrNull(process_type);
			if(mutSettings==null){
				String warning="Processing type '"+sample.getMutationProcessingType()+
						"' is not defined for the current Nexus installation.";
				if(!warnings.contains(warning))
					warnings.add(warning);
				continue;
			}

			//Select detector based on sample data format
			final MutationProcessing.Handler
				handler = mutSettings.createHandler(sample.getReference());
			// Sample k gets the progress slice starting at k * timePerUnit. With 4 samples the
			// third starts at 0.5 and spans 0.25.
			handler.process(sample, new SubProgress(progress, timePerUnit* doneUnits++, timePerUnit));

			// The settings file is written only when detection was not cancelled.
			if(!progress.isCancelled()){
				final File observ_file=sample.getMutationSettingsFile();
				SettingsIO.writeXml(mutSettings
						.writeTo((Document)null), observ_file);
			}

			progress.setValue(timePerUnit* doneUnits);

			// Detector headers are merged into the warning list without duplicates.
			for(final String message: handler.getHeaders()){
				if(!warnings.contains(message))
					warnings.add(message);
			}

			tableModel.sampleChanged(sample.getName());
		}
		ApplicationUi.getInstance().showWarnings("Warnings", warnings);
		return true;
	}

	/**
	 * This works like detectMutations, but it skips samples that already have detected expression
	 * results and merges the reader warnings.
	 */
	private boolean detectExpressionResults(
			final List<Sample> toDetectExp, ProgressHandler progress) {
		final List<String> warnings = new ArrayList<String>();
		final List<Sample> valueSamples = new ArrayList<Sample>();
		for(Sample sample : toDetectExp){
			if(!ExpResults.resultsExists(sample))
				valueSamples.add(sample);
		}
		double timePerUnit = 1.0 / valueSamples.size();
		int doneUnits = 0;

		progress.setValue(0);
		progress.setText("Detecting expression results");

		final ExpResultsProvider factory = ProviderRegistry.getProvider().getExpResultsProvider();
		for(Sample sample : valueSamples) {
			if(progress.isCancelled()) {
				return false;
			}

			final ExpResultWriter writer = factory.resolveResultType(sample).getProcess();
			writer.write(sample, new SubProgress(progress, timePerUnit* doneUnits++, timePerUnit));

			progress.setValue(timePerUnit* doneUnits);

			for(final String message: writer.getErrors()){
				if(!warnings.contains(message))
					warnings.add(message);
			}
		}

		if (!warnings.isEmpty()) {
			ApplicationUi.getInstance().showWarnings("Warnings", warnings);
			return true;
		}
		return true;
	}

	/**
	 * The reader-license check looks at unprocessed samples across the whole table, not only the
	 * given collection. Probe mappings must load before any processing starts.
	 */
	private boolean analyzeData(Collection<Sample> samples, ProgressHandler progress) {
		List<String> finalWarnings = new ArrayList<String>();
		if(!License.isFullLicense() && tableModel.hasUnprocessed())
			throw new OperationFailedException("You cannot process samples with a reader license.");

		if (!project.getOrganism().getProbeMappings().loadProbeMappings(progress))  {
			return false;
		}

		List<Sample> toProcess = filterUnprocessed(samples);
		// Each sample is one unit of the overall progress. With 4 samples each unit is 0.25, and a
		// batch group of 2 gets a sub-range 0.5 wide.
		double timePerUnit = 1.0 / toProcess.size();
		int unitsDone = 0;

		List<String> errors = new ArrayList<String>();

		if (toProcess.size() > 0) {
			progress.setText("Analyzing Data");
			Map<ProcessSettings, List<Sample>> processTypeMap = groupByProcessType(toProcess);

			for (ProcessSettings processingType : processTypeMap.keySet()) {
				List<Sample> toProcessType = processTypeMap.get(processingType);
				// Batch types process their whole group in one call. A failure is recorded per
				// group, and settings are still stored on each sample of the group unless the run
				// was cancelled.
				if (processingType instanceof ProcessFactory) {
					if (progress.isCancelled())
						return false;

					ProcessFactory ps = (ProcessFactory) processingType;
					SegmentProcessor engine = ps.createSegmentProcessor(project.getOrganism());
					try {
						engine.processAll(toProcessType, new SubProgress(progress,
								timePerUnit* unitsDone, timePerUnit* toProcessType.size()));
					} catch (final OperationFailedException e) {
						errors.add("Failed to finish processing samples for processing type " +processingType.getTypeName()+". Reason:"+e.getMessage());
					}
					for (Sample sample : toProcessType) {
						if (!progress.isCancelled()) {
							sample.setProcessingSettings(ps.writeTo((Document)null));
						}
					}

					unitsDone += toProcessType.size();
					tableModel.fireTableDataChanged();
				} else {
					// Other types are processed one sample at a time, so one failing sample does
					// not stop the rest of its group.
					for (Sample sample : toProcessType) {
						if (progress.isCancelled())
							break;
						try {
							finalWarnings.addAll(runProcessing(processingType, sample, new SubProgress(progress,
									timePerUnit* unitsDone++, timePerUnit)));

							tableModel.sampleChanged(sample.getName());
						} catch (final AppException | IllegalArgumentException e) {
							errors.add("Failed to finish processing sample "+sample.getName()+". Reason:"+e.getMessage());
						}
					}
				}

			}
		}
		progress.setValue(1);
		ApplicationUi.getInstance().showWarnings("Errors", errors);
		ApplicationUi.getInstance().showWarnings(null, finalWarnings);
		// The method returns false if any sample or group failed, even though the other samples
		// were processed.
		return !progress.isCancelled() && errors.size() <= 0;
	}

	private static ProcessSettings findProcessType(Map<ProcessSettings, List<Sample>> processTypeMap, String name) {
		ProcessSettings result = null;
		for (ProcessSettings processType : processTypeMap.keySet()) {
			if (processType != null && processType.getTypeName().equals(name)) {
				result = processType;
				break;
			}
		}
		return result;
	}

	/**
	 * The LinkedHashMap keeps types in the order they were first seen. Groups are matched by type
	 * name through findProcessType rather than by key equality, so each name yields one group.
	 */
	private Map<ProcessSettings, List<Sample>> groupByProcessType(Collection<Sample> samples) {
		Map<ProcessSettings, List<Sample>> processTypeMap = new LinkedHashMap<ProcessSettings, List<Sample>>();
		for (Sample sample : samples) {
			String processingTypeStr = sample.getProcessingType();
			ProcessSettings processingType = findProcessType(processTypeMap, processingTypeStr);
			if (processingType == null) {
				processingType = ProviderRegistry.getProvider().getSettingsRegistry().getOrNull(
						processingTypeStr);
				if (!processTypeMap.containsKey(processingType))
					processTypeMap.put(processingType, new ArrayList<Sample>());
			}
			processTypeMap.get(processingType).add(sample);
		}
		return processTypeMap;
	}

	public static List<Sample> filterUnprocessed(Collection<Sample> samples) {
		List<Sample> toProcess = new ArrayList<Sample>();
		for (Sample sample : samples) {
			boolean preprocessed = sample.isProcessed();

			if (!preprocessed) {
				toProcess.add(sample);
			}
		}
		return toProcess;
	}

	/**
	 * When the recentering step references "Diploid Regions" but the sample has none, the step
	 * temporarily uses "Median" and a warning is added. The reference is set back after
	 * processing, so the shared ProcessSettings is unchanged for later samples.
	 */
	private List<String> runProcessing(ProcessSettings processingType,
			Sample sample, InputField progress) {
		List<String> warnings = null;
		SettingsStep processor = null;
		if (processingType == null)
			throw new AppException("Processing type '" + sample.getProcessingType() + "' is not defined for the current installation.");
		//check settings
		final String RECENTER_PROCESS_NAME = "Recenter Probes";
		for(final String name: processingType.getOptionNames()){
			if(name.equals(RECENTER_PROCESS_NAME)){
				processor=processingType.getOption(name);
				final boolean hasGainLossSettings = processor.getSettings().getName()
						.equals("Diploid Regions");
				if (hasGainLossSettings && sample.getDiploidRegions().isEmpty()){
					processor.setOperation("Median");
					warnings = new ArrayList<String>();
					warnings.add("Diploid Regions not specified for the recentering step of sample '"+sample.getName()+"', recentering based on median will be used.");
				}
			}
		}
		AnalysisProcess processingEngine;
		try {
			processingEngine = processingType.createProcess(
					sample.getReference());
			processingEngine.run(sample, progress);

			// Settings are recorded only for a run that was not cancelled, so a cancelled sample is
			// not marked with them.
			if (!progress.isCancelled()) {
				sample.setProcessingSettings(processingType.writeTo((Document)null));
			}
		} finally {
			//restore the original recentering reference
			if(warnings!=null)
				processor.setOperation("Diploid Regions");
		}

		List<String> result=processingEngine.getErrors();
		if(warnings!=null)
			result.add(warnings.get(0));

		return result;
	}
}
