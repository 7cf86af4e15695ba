package bd.norvitia.samplesheet;

import app.bratetix.FileSpec;
import app.bratetix.io.SampleDescriptor;
import app.norvitia.ArrayStore;
import app.norvitia.ArrayType;
import app.norvitia.Project;
import app.norvitia.ProjectTabbedPane;
import app.norvitia.model.ArrayTableModel;
import app.norvitia.settings.DataTypeRegistry;
import app.framework.license.LicenseManager2;
import app.ui.ApplicationUi;
import app.ui.ButtonBar;
import app.ui.ColumnControl;
import app.ui.FileDialogs;
import app.ui.table.SortableTableModel;
import app.util.AppException;
import app.util.Comparators;
import app.util.ValidationException;
import norvitia.ui.loader.ArrayImportDialog;
import norvitia.ui.loader.DataLoadTask;
import bd.norvitia.ui.options.SettingsDialog;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Component containing tabular view of array samples.
 */
public class ExpressionArrayPanel extends JPanel {

	private Project project;
	private Action deleteAction;
	private Action processAction;
	private Action reviewAction;
	private Action resetAction;
	private Action addFactorAction;
	private Action deleteColumnAction;
	private JXTable table;
	private SortableTableModel columnModel;
	private ArrayTableModel arrayModel;
	private JLabel arrayCountLabel;
	private static final String ARRAY_COUNT_PREFIX = "Number of arrays: ";
	private static final int MAX_ARRAYS = 24;

	/**
	 * Components and listeners are all built here, so the project must be set before buildUi runs.
	 */
	public ExpressionArrayPanel(Project project) {
		this.project = project;
		buildUi();
	}

	/**
	 * Builds UI
	 */
	private void buildUi() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		Action browseAction = new AbstractAction("Load Descriptor") {
			@Override
			public void actionPerformed(ActionEvent e) {
				browseDescriptor();
			}
		};
		Action loadAction = new AbstractAction("Load Files") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!confirmLoad()) {
					return;
				}

				ArrayImportDialog c =
						new ArrayImportDialog(ExpressionArrayPanel.this, project);

				c.showDialog(true);
				c.dispose();
			}
		};
		processAction = new AbstractAction("Process") {
			@Override
			public void actionPerformed(ActionEvent e) {
				processArrays();
			}
		};
		reviewAction = new AbstractAction("Review") {
			@Override
			public void actionPerformed(ActionEvent e) {
				reviewSettings();
			}
		};
		deleteAction = new AbstractAction("Delete") {
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteArrays();
			}
		};
		resetAction = new AbstractAction("Reset") {
			@Override
			public void actionPerformed(ActionEvent e) {
				resetArrays();
			}
		};
		addFactorAction = new AbstractAction("Add Factor") {
			@Override
			public void actionPerformed(ActionEvent e) {
				String name = ApplicationUi.getInstance().promptString("Please enter factor name", "");
				if (name == null || "".equals(name.trim())) {
					return;
				}
				addDescriptorKey(name);
			}
		};
		deleteColumnAction = new AbstractAction("Delete") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reads the column index stored on this action under "ColumnIndex"; unboxing fails
				// if none was stored.
				int index = (Integer) getValue("ColumnIndex");
				String name = columnModel.getColumnName(index);
				removeDescriptorKey(name);
			}
		};
		Action[] actions = new Action[] {
				browseAction,
				loadAction,
				processAction,
				reviewAction,
				resetAction,
				deleteAction,
				addFactorAction
		};
		add(ButtonBar.createButtonBar(actions, false, 4));

		arrayModel = new ArrayTableModel(project.getArrays());
		columnModel = new SortableTableModel(arrayModel);
		columnModel.setComparator(String.class, Comparators.NULLS_LAST_STRING);
		table = new JXTable(columnModel);

		table.setDropTarget(new DropTarget() {
			@Override
			public void drop(DropTargetDropEvent evt) {
				try {
					Transferable transferable = evt.getTransferable();

					// Offer acceptance of files dropped on this component
					if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
						evt.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
						java.util.List<File> fileList =
								(java.util.List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);

						evt.getDropTargetContext().dropComplete(true);
						if (!confirmLoad()) {
							return;
						}
						for (File f : fileList) {
							System.out.println("Loading array descriptor file: " + f.getName());
							loadDescriptorFile(f);
						}
					} else {
						evt.rejectDrop();
					}
				} catch (IOException e) {
					evt.rejectDrop();
				} catch (UnsupportedFlavorException e) {
					evt.rejectDrop();
				}
			}
		});
		// JXTable's own sorting is off; sorting goes through the SortableTableModel header, so
		// view rows must be mapped with toModelRow.
		table.setSortable(false);
		((SortableTableModel) table.getModel()).installHeader(table.getTableHeader());
		// arrayCountLabel is created further down, so no model event may fire before it exists.
		arrayModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				updateActionStates();
				arrayCountLabel.setText(ARRAY_COUNT_PREFIX + arrayModel.getRowCount());
				updateColumnVisibility();
			}
		});

		table.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) {
					return;
				}

				deleteAction.setEnabled(table.getSelectedRowCount() > 0);
			}
		});

		add(new JScrollPane(table));

		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent evt) {
				if (KeyEvent.VK_V == evt.getKeyCode() && evt.isControlDown()) {
					pasteFromClipboard();
				}
			}
		});

		ColumnControl control = new ColumnControl(table) {
			@Override
			protected java.util.List<ColumnControlItem> createItems() {
				ColumnControlItem item = new ColumnControlItem("Allow Column Selection") {
					@Override
					public void onToggle(boolean newState) {
						table.setColumnSelectionAllowed(newState);
					}
				};

				java.util.List<ColumnControlItem> items = new ArrayList<ColumnControlItem>();

				items.add(item);

				return items;
			}
		};

		table.setColumnControlVisible(true);
		table.setColumnControl(control);

		// Start work on additional components wrapping tables
		Box vcontainer = Box.createHorizontalBox();

		arrayCountLabel = new JLabel(ARRAY_COUNT_PREFIX + arrayModel.getRowCount());
		vcontainer.add(arrayCountLabel);
		vcontainer.add(Box.createHorizontalGlue());

		// Finish the additional components wrapping tables
		add(vcontainer);

		updateActionStates();
		// No rows are selected yet, so Delete starts disabled; the selection listener enables it
		// later.
		deleteAction.setEnabled(false);

		refreshColumns();
	}

	/**
	 * Updates button bar element states
	 */
	private void updateActionStates() {
		boolean paired = project.isPaired();

		reviewAction.setEnabled(paired);
		resetAction.setEnabled(paired);
		processAction.setEnabled(!paired);
		addFactorAction.setEnabled(arrayModel.getRowCount() > 0);
	}

	/**
	 * Updates Channel 2 Sample and Array Type column visibility
	 * depending on whether these columns hold any values.
	 */
	private void updateColumnVisibility() {
		// Each index is read from arrayModel while the name finds the view column, so both must
		// refer to the same column.
		setColumnVisibleIfHasValues("Channel 2 Sample", 4);
		setColumnVisibleIfHasValues("Array Type", 2);
	}

	/**
	 * If at least one cell in the column has a non-null value,
	 * column is visible, otherwise it's not.
	 *
	 * @param columnName Column name
	 * @param column Column index
	 */
	private void setColumnVisibleIfHasValues(String columnName, int column) {
		TableColumnExt extension = table.getColumnExt(columnName);

		// Returns without changing visibility when the column is not shown by name or the index is
		// out of range. An empty table hides the column.
		if (extension == null || column < 0 || column >= arrayModel.getColumnCount()) {
			return;
		}

		boolean visible = false;

		for (int row = 0; row < arrayModel.getRowCount(); ++row) {
			if (arrayModel.getValueAt(row, column) != null) {
				visible = true;
				break;
			}
		}

		extension.setVisible(visible);
	}

	/**
	 * If present arrays have already been processed, asks user to confirm
	 * arrays reset.
	 *
	 * @return True if user confirmed or no arrays were present, false if user
	 *         decided not to reset
	 */
	private boolean confirmLoad() {
		java.util.List<ArrayStore> arrays = project.getArrays();

		// Only the first array's results decide whether to warn. Only "No" (index 1) cancels; any
		// other answer continues.
		if (arrays.size() > 0 && arrays.get(0).hasResults()) {
			String msg = "Loading of new arrays to the project will reset processed arrays.\n" +
					"Do you want to continue?";
			int choice = ApplicationUi.getInstance()
					.askChoice(msg, "Warning", new String[]{"Yes", "No"});

			if (choice == 1) {
				return false;
			}
			resetResults();
		}

		return true;
	}

	/**
	 * Opens dialog and gets array descriptor file.
	 * If a descriptor file is selected, remembers its directory
	 * and loads the file.
	 */
	private void browseDescriptor() {
		if (!confirmLoad()) {
			return;
		}

		File file = FileDialogs.chooseOpenFile(ApplicationUi.getInstance().getFrame());

		if (file == null) {
			return;
		}

		FileDialogs.setCurrentDir(file.getParentFile());
		// The project is saved before new descriptors are merged in.
		project.saveAll();
		loadDescriptorFile(file);
	}

	/**
	 * Checks if the number of arrays being added exceeds allowed
	 * level, and if so, asks user whether to continue with import.
	 *
	 * @param newSize Total number of arrays after import
	 * @return True if import can continue, false otherwise
	 */
	private boolean checkArrayLimit(int newSize) {
		// This only asks the user. The cap itself is applied in the addArrays loop, so answering
		// "Yes" still loads no more than MAX_ARRAYS.
		if (LicenseManager2.isIgOnly() && newSize > MAX_ARRAYS && LicenseManager2.getLicenseLevel() <= 30L) {
			String msg = "This edition of Nexus Expression loads a maximum of " + MAX_ARRAYS + " arrays.\n" +
					"Do you want to continue?";
			int choice = ApplicationUi.getInstance()
					.askChoice(msg, "Warning", new String[]{"Yes", "No"});

			if (choice == 1) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Verifies array descriptor.
	 *
	 * @param descriptor Array descriptor
	 */
	private void validateDescriptor(FileSpec descriptor) {
		String arrayTypeName = ArrayStore.arrayTypeOf(descriptor);

		if (arrayTypeName == null || "".equals(arrayTypeName)) {
			throw new AppException("No Array Type specified for array " + descriptor.name);
		}

		ArrayType type = null;

		try {
			type = ArrayType.forName(arrayTypeName);

			if (!type.isAvailable()) {
				throw new AppException("Array Type " + arrayTypeName + " specified for array " + descriptor.name + " does not exist.");
			}
		} catch (ValidationException e) {
			// Every failure is reported as an AppException naming the descriptor.
			throw new AppException(e.getMessage() + "\n in descriptor " + descriptor.name);
		}
	}

	/**
	 * Loads array descriptor file, adds its arrays and refreshes the project model.
	 *
	 * @param file Descriptor file
	 */
	public void loadDescriptorFile(File file) {
		try {
			SampleDescriptor descriptor = new SampleDescriptor(new DataTypeRegistry());
			java.util.List<FileSpec> descriptors = descriptor.readDescriptor(file, "Array", false);

			addArrays(descriptors);
			if (project.getModel().hasSampleValues())
				project.getModel().saveFilteredValues();
		} catch (IOException e) {
			ApplicationUi.getInstance()
					.showError("Error reading Expression Array configuration file.\n" + e.getMessage());
		}
	}

	/**
	 * Adds arrays from array descriptors.
	 *
	 * @param descriptor Array descriptors
	 */
	public void addArrays(java.util.List<FileSpec> descriptor) {
		// Answer index from the replace prompt: 0 Yes, 1 No, 2 Yes to All, 3 No to All. null means
		// ask on the next conflict.
		Integer replaceChoice = null;
		int previousSize = project.getArrays().size();

		if (!checkArrayLimit(previousSize + descriptor.size())) {
			return;
		}

		int added = 0;

		for (FileSpec arraySpec : descriptor) {
			// The check runs before any name lookup, so once the cap is reached, replacements stop
			// too. For example, with 20 existing and 10 new arrays, only 4 are added.
			if (LicenseManager2.isIgOnly() && previousSize + added >= MAX_ARRAYS && LicenseManager2.getLicenseLevel() <= 30L) {
				break;
			}

			ArrayStore previousArray = project.findArray(arraySpec.name);

			if (previousArray == null) {
				// An invalid descriptor throws out of the loop. Arrays added before it stay in the
				// project, and the model update below does not run.
				validateDescriptor(arraySpec);
				project.addArray(arraySpec);
				added++;
				continue;
			}

			// An array identical to the existing one is skipped without asking.
			if (previousArray.toArrayDescriptor().equals(arraySpec)) {
				continue;
			}

			if (replaceChoice == null) {
				String[] options = new String[] {
					"Yes", "No", "Yes to All", "No to All"
				};

				replaceChoice = ApplicationUi.getInstance().askChoice(
						"Array " + arraySpec.name + " already exists.  Replace?", "Replace?",
						options
				);
			}

			if (replaceChoice == 0 || replaceChoice == 2) { // Replace existing
				// Validation runs before removal, so a bad descriptor leaves the old array in
				// place. Replacing does not count toward added.
				validateDescriptor(arraySpec);
				project.removeArrays(new ArrayStore[] { previousArray });
				project.addArray(arraySpec);
			} else if (replaceChoice == 3) { // Don't replace and don't ask
				continue;
			}

			// "Yes to All" (2) and "No to All" (3) keep their answer for the rest of the loop.
			// "No" (1) skips the replace and falls through to here.
			if (replaceChoice == 0 || replaceChoice == 1) { // Ask again unless a "to All" option was chosen
				replaceChoice = null;
			}
		}

		// The model is rebuilt from the project list because arrays were added and removed
		// directly on the project.
		arrayModel.setArrays(project.getArrays());
		arrayModel.rebuildAttributeNames();
		arrayModel.fireTableStructureChanged();
		refreshColumns();
	}

	/**
	 * Asks whether user wants to reset processed arrays, and
	 * if so, deletes arrays selected in the table.
	 */
	public void deleteArrays() {
		java.util.List<ArrayStore> arrays = project.getArrays();

		if (arrays.size() > 0 && arrays.get(0).hasResults()) {
			String msg = "Deleting arrays causes remaining arrays and all comparisons to be reset.\n" +
					"Are you sure you want to delete selected arrays?";
			int choice = ApplicationUi.getInstance()
					.askChoice(msg, "Confirm", new String[]{"Yes", "No"});

			if (choice == 1) {
				return;
			}
		}

		// Selection is taken in view rows and mapped to model rows before lookup.
		ArrayStore[] toRemove = arrayModel.getArrays(selectedModelRows());

		project.removeArrays(toRemove);
		project.saveAll();

		// Deleting resets the remaining arrays and all comparisons.
		resetResults();
	}

	/**
	 * Returns table selection in model coordinates.
	 *
	 * @return Selection array in model coordinates
	 */
	private int[] selectedModelRows() {
		int[] selection = table.getSelectedRows();
		int[] model = new int[selection.length];
		int index = 0;

		for (int row : selection) {
			model[index++] = columnModel.toModelRow(row);
		}

		return model;
	}

	/**
	 * Invokes background data load/analysis task.
	 */
	private void processArrays() {
		ArrayStore[] arrays = arrayModel.getAllArrays();

		// Technical replicates only block processing when correction is disabled.
		if (!Project.getInstance().getSettings().getSampleAnalysis().isPerformCorrection() &&
				hasDuplicateSampleNames(arrays)) {
			ApplicationUi.getInstance().showWarning("Processing settings must be set to perform correction\nwhen Technical Replicates are present.");
			return;
		}

		DataLoadTask task = new DataLoadTask(project) {
			@Override
			public void onFinished(boolean cancelled) {
				// After a run that was not cancelled, tabs and buttons are rebuilt from the project
				// state and the project is saved.
				if (!cancelled) {
					ProjectTabbedPane.getInstance().initTabs();
					updateActionStates();
					ExpressionArrayPanel.this.project.saveAll();
				}
			}

			// Called as results arrive, so the table refreshes during the run.
			public void process(java.util.List<ArrayStore> arrays) {
				arrayModel.fireTableDataChanged();
			}
		};

		task.setItems(Arrays.asList(arrays));
	}

	/**
	 * Returns true if array collection has duplicate sample names
	 * (signifying Technical Replicates).
	 *
	 * @param arrays Array collection
	 * @return True if array collection has duplicate sample names,
	 *         false otherwise
	 */
	private boolean hasDuplicateSampleNames(ArrayStore[] arrays) {
		Set<String> names = new HashSet<String>();
		ArrayList<String> arrayNames = new ArrayList<String>();

		for (ArrayStore a : arrays) {
			// Names are compared across all arrays and both channels. Channel 1 and channel 2 of
			// the same array sharing a name also count. Two null names count as a duplicate as
			// well.
			arrayNames.add(a.getChannel1SampleName());

			if (a.hasChannel2()) {
				arrayNames.add(a.getChannel2SampleName());
			}

			for (String n : arrayNames) {
				if (names.contains(n)) {
					return true;
				}

				names.add(n);
			}
			arrayNames.clear();
		}

		return false;
	}

	/**
	 * Resets arrays after asking for confirmation.
	 */
	private void resetArrays() {
		if (!ApplicationUi.getInstance().confirm("Confirm", "Are you sure you want to reset all arrays?")) {
			return;
		}

		project.saveAll();
		resetResults();
	}

	/**
	 * Deletes the results of every array and the sample values, and drops the analysis tabs.
	 */
	private void resetResults() {
		for (ArrayStore array : project.getArrays()) {
			array.deleteResults();
		}
		project.getModel().clear();

		ProjectTabbedPane.getInstance().removeAnalysisTabs();

		arrayModel.fireTableDataChanged();
	}

	/**
	 * Returns array model.
	 *
	 * @return Array model
	 */
	public ArrayTableModel getArrayModel() {
		return arrayModel;
	}

	/**
	 * Opens modal dialog displaying settings for this analysis.
	 */
	private void reviewSettings() {
		// The settings are read from the folder of the array in the first row, column 0. This
		// action is only enabled for paired projects.
		String arrayName = (String) arrayModel.getValueAt(0, 0);
		File processingSettings = new File(project.getArraysDir() + File.separator + arrayName + File.separator + "settings.xml");
		File analysisSettings = new File(project.getArraysDir() + File.separator + arrayName + File.separator + "analysisSettings.txt");
		SettingsDialog dialog = new SettingsDialog(ApplicationUi.getInstance().getFrame(), processingSettings, analysisSettings);

		dialog.setVisible(true);
	}

	/**
	 * Adds descriptor key to arrays, updates descriptor files.
	 *
	 * @param key Descriptor key name
	 */
	private void addDescriptorKey(String key) {
		String arrayName = "";

		try {
			for (ArrayStore array : arrayModel.getAllArrays()) {
				arrayName = array.getArrayName();
				// Each array's descriptor gets the key with an empty value and is saved one array
				// at a time.
				array.getSettings().put(key, "");
				array.saveDescriptor();
			}
		} catch (IOException e) {
			// arrayName holds the array whose save failed. Arrays before it are already saved, and
			// the failed one has the key in memory only.
			throw new AppException(e, "Error saving descriptor file of array " + arrayName);
		} finally {
			// The columns are rebuilt even after a failed save, so the table matches the arrays
			// changed so far.
			arrayModel.rebuildAttributeNames();
			arrayModel.fireTableStructureChanged();
			refreshColumns();
		}
	}

	/**
	 * Removes descriptor key from arrays, updates descriptor files.
	 *
	 * @param key Descriptor key name
	 */
	private void removeDescriptorKey(String key) {
		String arrayName = "";

		try {
			for (ArrayStore array : arrayModel.getAllArrays()) {
				arrayName = array.getArrayName();
				array.getSettings().remove(key);
				array.saveDescriptor();
			}
		} catch (IOException e) {
			throw new AppException(e, "Error saving descriptor file of array " + arrayName);
		} finally {
			arrayModel.rebuildAttributeNames();
			arrayModel.fireTableStructureChanged();
			refreshColumns();
		}
	}

	/**
	 * Sets column items on descriptor columns (right-most)
	 * setting their column delete action.
	 */
	private void refreshColumns() {
		// Descriptor attribute columns are the rightmost numColumns. For example, with 7 columns
		// and 3 attributes, indices 4 to 6 get the delete item.
		int numColumns = arrayModel.getAttributeNames().length;
		List<Action> items = new ArrayList<Action>();

		items.add(deleteColumnAction);

		for (int viewIndex = columnModel.getColumnCount() - numColumns;
				viewIndex < columnModel.getColumnCount(); viewIndex++) {
			columnModel.setColumnItems(viewIndex, items, null);
		}

		updateColumnVisibility();
	}

	/**
	 * Accepts line-delimited text from clipboard and pastes it
	 * in the selected table range.
	 */
	private void pasteFromClipboard() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable data = clipboard.getContents(null);

		if (!data.isDataFlavorSupported(DataFlavor.stringFlavor)) {
			throw new AppException("Clipboard contents are not text and cannot be pasted in the table.");
		}

		try {
			// Updates are suspended while cells are set one by one, and resumed in the finally
			// block even when the paste fails.
			arrayModel.suspendUpdates();

			TableColumnExt extension =
					table.getColumnExt(table.getSelectedColumn());
			int modelIndex = extension.getModelIndex();
			
			// Editability is checked on row 0 only and taken to apply to the whole column.
			if (!arrayModel.isCellEditable(0, modelIndex)) {
				throw new AppException("Clipboard data can only be pasted into a factor columns\n" + "or editable sample name columns");
			}

			String string = (String) data.getTransferData(DataFlavor.stringFlavor);
			BufferedReader reader = new BufferedReader(new StringReader(string));
			String line = null;
			ArrayList<String> values = new ArrayList<String>();

			// BufferedReader gives no empty last line for a trailing newline, so "a\nb\n" yields 2
			// values.
			while ((line = reader.readLine()) != null) {
				values.add(line);
			}

			reader.close();

			String[] valueArray = values.toArray(new String[values.size()]);
			int[] selection = table.getSelectedRows();

			// The line count must equal the selected row count exactly. Values go to the rows in
			// selection order.
			if (valueArray.length != selection.length) {
				throw new AppException("Clipboard data does not match the number of cells selected.\n" +
						"Clipboard contains " + valueArray.length + " value(s) while number of cells selected is " +
						selection.length + ".");
			}

			int index = 0;

			for (int row : selection) {
				// Selected rows are view rows and are mapped to model rows before the value is
				// set.
				arrayModel.setValueAt(valueArray[index++], columnModel.toModelRow(row), modelIndex);
			}

			arrayModel.fireTableDataChanged();
		} catch (UnsupportedFlavorException e) {
			throw new AppException(e, "Clipboard contents could not be pasted in the table.");
		} catch (IOException e) {
			throw new AppException(e, "Clipboard contents could not be pasted in the table.");
		} finally {
			arrayModel.resumeUpdates();
		}
	}
}
