/*
 * Swing panel in which the user picks one or more result files of a named experiment-result type,
 * lists the samples each file holds, and returns one FileSpec per sample. The constructor gets and
 * loads the results provider and then builds the layout. Select File opens a multi-select chooser
 * filtered by the type's extension, remembers the folder, and passes each chosen file through
 * loadFile into FileTableModel, which keeps matching lists of names and files. A
 * SortableTableModel wraps that model for display, so removals map selected view rows back to
 * model rows. After each add or remove the parent dialog refreshes its Done button, and the panel
 * is ready once at least one sample row exists.
 */
package bd.nexus.ui.loader;

import app.bratetix.FileSpec;
import app.nexus.ui.LabelConstants;
import app.ui.ProgressHandler;
import app.ui.table.SortableTableModel;
import app.util.PropertyStore;
import app.nexus.ProviderRegistry;
import bd.nexus.settings.expresults.ExpResultType;
import bd.nexus.settings.expresults.ExpResultsProvider;
import nexus.data.Project;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

@SuppressWarnings({
	"serial", "StringConcatenationMissingWhitespace", "UseSpecificCatch", "DoubleBraceInitialization",
})
public class MutationFilesPanel extends LoaderStepPanel {

	// Key under which the last used directory is stored in the LabelConstants.UI_SETTINGS_FILE group, so
	// the chooser reopens where the user last picked files.
	final String mutationDirKey = "Mutation data directory";
	// Owning dialog; it is the parent of the file chooser and is told to refresh its Done button.
	protected SampleDataDialog parent;
	private final Project sampleData;
	// Name passed to loadNamed to pick the result type; toResults also stores it as each
	// FileSpec's folder value.
	private final String resultTypeKey;
	private final ExpResultsProvider resultsProvider;
	private JXTable table;
	private FileTableModel model;
	private SortableTableModel viewModel;
	private JCheckBox includeBox;

	@Override
	void setControlsEnabled(boolean enabled) {
		// The flag is ignored; only the parent dialog's Done button is refreshed.
		parent.updateDoneButton();
	}

	MutationFilesPanel(SampleDataDialog parent, String resultTypeKey, Project sampleData) {
		this.parent = parent;
		this.sampleData = sampleData;
		this.resultTypeKey = resultTypeKey;
		resultsProvider = ProviderRegistry.getProvider().getExpResultsProvider();
		// Loaded before the layout is built, because loadFile and the file filter both call
		// loadNamed on this provider.
		resultsProvider.load();
		buildLayout();
	}

	void onFileLoaded(File file) {

	}

	private void loadFile(File file) {
		ExpResultType resultType = resultsProvider.loadNamed(resultTypeKey);
		// Each sample name the type reports for the file becomes one row pointing at that file, so
		// a file holding three samples adds three rows. Names are not merged with rows already
		// present.
		for (String sampleName : resultType.getSampleNames(file)) {
			model.addSample(sampleName, file);
		}
	}

	private void buildLayout() {
		Action selectFileAction = new AbstractAction("Select File") {

			@Override
			public void actionPerformed(ActionEvent e) {

				JFileChooser chooser = new JFileChooser();
				String lastUsedDir = PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, mutationDirKey);
				// With no stored directory the chooser keeps its default start folder.
				if (lastUsedDir != null) {
					chooser.setCurrentDirectory(new File(lastUsedDir));
				}
				chooser.setFileFilter(createFileFilter());

				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setMultiSelectionEnabled(true);
				chooser.setDialogTitle("Select File");

				int returnVal = chooser.showOpenDialog(parent);
				if (JFileChooser.APPROVE_OPTION == returnVal) {
					File[] files = chooser.getSelectedFiles();
					if (files.length > 0) {
						// Only the first selected file's folder is saved for next time.
						PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, mutationDirKey, files[0].getParent());
					}
					for (File file : files) {
						loadFile(file);
					}
				}
				// Runs even when the chooser was cancelled, so the Done button is re-checked in
				// every case.
				setControlsEnabled(isValidSelection());
			}
		};
		JButton selectFile = new JButton(selectFileAction);

		Action removeSelected = new AbstractAction("Remove") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Selected rows are view indices; they must be mapped to model indices because the
				// header sort can reorder rows.
				model.removeRows(getSelectedModelRows());
				setControlsEnabled(isValidSelection());

			}
		};
		final JButton removeButton = new JButton(removeSelected);

		model = new FileTableModel();
		viewModel = new SortableTableModel(model);
		table = new JXTable(viewModel);
		// JXTable's own sorting is off; the SortableTableModel attached to the header sorts
		// instead, so view and model rows can differ.
		table.setSortable(false);
		((SortableTableModel) table.getModel()).attachHeader(table.getTableHeader());
		table.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Skips intermediate drag events and enables Remove only while some row is
				// selected.
				if (e.getValueIsAdjusting()) {
					return;
				}
				removeButton.setEnabled(table.getSelectedRowCount() > 0);
			}
		});
		JScrollPane pane = new JScrollPane(table);
		// The large maximum and preferred sizes let the vertical BoxLayout give the table the
		// leftover space below the buttons.
		pane.setMaximumSize(new Dimension(2000, 2000));
		pane.setMinimumSize(new Dimension(100, 100));
		pane.setPreferredSize(new Dimension(2000, 2000));

		Box hbox = Box.createHorizontalBox();

		hbox.add(Box.createHorizontalStrut(20));
		hbox.add(selectFile);
		hbox.add(Box.createHorizontalStrut(5));
		hbox.add(removeButton);
		hbox.add(Box.createHorizontalGlue());

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(Box.createVerticalStrut(5));
		add(hbox);
		add(Box.createVerticalStrut(5));
		add(pane);
		// The table starts empty, so Remove begins disabled.
		removeButton.setEnabled(table.getSelectedRowCount() > 0);
	}

	private FileFilter createFileFilter() {
		return new FileFilter() {

			// The type is looked up once, when the filter is created, and serves both accept and
			// getDescription.
			ExpResultType resultType = resultsProvider.loadNamed(resultTypeKey);

			@Override
			public boolean accept(File f) {
				// Folders pass so the user can browse into them; files must end with the type's
				// extension, compared case-sensitively.
				return f.isDirectory() || f.getName().endsWith(resultType.getExtension());
			}

			@Override
			public String getDescription() {
				return resultType.getDisplayName() + " (" + resultType.getExtension() + ")";
			}

		};
	}

	@Override
	boolean isValidSelection() {
		return model.getRowCount() > 0;
	}

	@Override
	List<FileSpec> getResults() {
		return model.toResults();
	}

	@Override
	void setSettings(ProgressHandler ph) {

	}

	@Override
	public boolean isReady() {
		return isValidSelection();
	}

	private class FileTableModel extends AbstractTableModel {

		/**
		 * names and files run in parallel: index i of each describes the same row, and addSample
		 * and removeRows change both together.
		 */
		private List<String> names = new ArrayList<>();
		private List<File> files = new ArrayList<>();

		@Override
		public String getColumnName(int i) {
			return "Samples";
		}

		@Override
		public int getRowCount() {
			return names.size();
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public Object getValueAt(int row, int col) {
			return names.get(row);
		}

		@Override
		public void setValueAt(Object o, int row, int col) {
			names.set(row, (String) o);
			fireTableCellUpdated(row, col);
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}

		public void addSample(String name, File file) {
			names.add(name);
			files.add(file);
			// Reports only the one new row, which is always appended at the last index.
			fireTableRowsInserted(names.size() - 1, names.size() - 1);
		}

		public void removeRows(int[] rows) {
			// Sorts the caller's array in place, then deletes from the highest index down so
			// earlier removals do not shift later ones; for rows {4,1} it sorts to {1,4} and
			// removes row 4, then row 1.
			Arrays.sort(rows);
			for (int i = rows.length - 1; i >= 0; --i) {
				names.remove(rows[i]);
				files.remove(rows[i]);
			}
			this.fireTableDataChanged();
		}

		public File getFile(int row) {
			return files.get(row);
		}

		private List<FileSpec> toResults() {
			List<FileSpec> results = new ArrayList<>(names.size());
			for (int i = 0; i < names.size(); ++i) {
				String name = names.get(i);
				// Each sample becomes a FileSpec with its name, the result-type key, empty options
				// and a single "File" entry holding the source file's path.
				results.add(new FileSpec(
					name, resultTypeKey, Collections.EMPTY_MAP, Collections.singletonMap("File", getFile(i).getPath())));
			}
			return results;
		}
	}

	private int[] getSelectedModelRows() {
		int[] viewRows = table.getSelectedRows();
		int[] modelRows = new int[viewRows.length];
		int i = 0;
		for (int viewRow : viewRows) {
			// Converts each selected view row through the sorting model so the matching model row
			// is removed.
			modelRows[i++] = viewModel.toModelRow(viewRow);
		}
		return modelRows;
	}
}
