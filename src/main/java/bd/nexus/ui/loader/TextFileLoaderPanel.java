/*
 * Builds a loader step for plain-text mutation files, backed by the CustomMutationSetting stored
 * under the panel's data type. The user picks .txt files, and each file is handed to
 * FileTableModel.loadSamples. That call adds one row for the whole file when no sample column is
 * configured or no names are found. Otherwise it adds one row for each sample name not already
 * annotated in the current project. getResults turns the rows into FileSpec entries, naming
 * whole-file rows after the file name minus its extension. The chooser's last directory is
 * remembered under the same key the score-file panel uses.
 */
package bd.nexus.ui.loader;

import app.bratetix.FileSpec;
import app.nexus.ProviderRegistry;
import nexus.settings.mutation.CustomMutationSetting;
import app.nexus.ui.LabelConstants;
import app.ui.ProgressHandler;
import app.ui.table.TableSorter;
import app.util.PropertyStore;
import nexus.data.Project;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class TextFileLoaderPanel extends LoaderStepPanel {

	/**
	 * Same key string as ScoreFileLoaderPanel, so both panels read and write one remembered
	 * directory.
	 */
	final String directoryKey = "Mutation data directory";

	protected JDialog parent;

	private Project data;

	private String dataType;

	private CustomMutationSetting settings;

	private JXTable table;

	private FileTableModel tableModel;

	private TableSorter tableSorter;

	private JCheckBox autoStartBox;

	public TextFileLoaderPanel(JDialog parent, String dataType, Project data) {
		this.parent = parent;
		this.data = data;
		this.dataType = dataType;
		// Only the option for dataType is kept, cast to CustomMutationSetting.
		this.settings = (CustomMutationSetting) ProviderRegistry.getProvider()
				.getMutationSettings().loadNamed(dataType);
		buildUi();
	}

	/**
	 * Strips everything from the last dot on: "tumor.calls.txt" gives "tumor.calls", and a name
	 * with no dot is returned unchanged.
	 */
	private static String getBaseName(File file) {
		String base = file.getName();
		int index = base.lastIndexOf(".");
		if (index < 0)
			return base;
		return base.substring(0, index);
	}

	/**
	 * Reads both settings on every call; whether "Sample Column" is set decides if the file is
	 * split into sample rows.
	 */
	private void loadFile(final File file) {
		String headerLine = settings.getSetting("Header Starts");
		String column = settings.getSetting("Sample Column");
		tableModel.loadSamples(file, headerLine, column, data);
	}

	private void buildUi() {
		Action addAction = new AbstractAction("Select File") {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				String loc = PropertyStore.getProperty(
						LabelConstants.UI_SETTINGS_FILE, directoryKey);
				if (loc != null) {
					chooser.setCurrentDirectory(new File(loc));
				}
				chooser.setFileFilter(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						// Directories pass so the user can navigate; file names are lowercased, so
						// "DATA.TXT" also matches.
						if (pathname.isDirectory()) {
							return true;
						}
						if (pathname != null) {
							String name = pathname.getName().toLowerCase();
							return name.endsWith(".txt");
						}
						return false;
					}

					@Override
					public String getDescription() {
						return "text files (.txt)";
					}
				});
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setMultiSelectionEnabled(true);
				chooser.setDialogTitle("Select File");
				if (JFileChooser.APPROVE_OPTION == chooser
						.showOpenDialog(parent)) {
					// Only the first selected file's parent directory is remembered for the next
					// dialog.
					File[] files = chooser.getSelectedFiles();
					if (files.length > 0) {
						PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE,
								directoryKey, files[0].getParent());
					}
					for (File f : files) {
						loadFile(f);
					}
				}
				setControlsEnabled(isValidSelection());
			}
		};

		Action removeAction = new AbstractAction("Remove") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// View rows are mapped to model rows before deletion, since the sorter may reorder
				// the display.
				tableModel.removeRows(getSelectedModelRows());
				setControlsEnabled(isValidSelection());
			}
		};
		JButton addButton = new JButton(addAction);
		final JButton removeButton = new JButton(removeAction);

		tableModel = new FileTableModel();
		tableSorter = new TableSorter(tableModel);
		table = new JXTable(tableSorter);
		// JXTable sorting is disabled and ordering is left to the TableSorter attached to the
		// header.
		table.setSortable(false);
		((TableSorter) table.getModel()).attachHeader(table.getTableHeader());
		table.addHighlighter(HighlighterFactory
				.createSimpleStriping(HighlighterFactory.QUICKSILVER));
		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						// Skips events fired while the selection is still being dragged.
						if (e.getValueIsAdjusting())
							return;

						removeButton.setEnabled(table.getSelectedRowCount() > 0);
					}
				});
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setMaximumSize(new Dimension(2000, 2000));
		scrollPane.setMinimumSize(new Dimension(100, 100));
		scrollPane.setPreferredSize(new Dimension(2000, 2000));

		autoStartBox = new JCheckBox("Automatically Start Processing After Data Loading");
		autoStartBox.setSelected(true);

		Box chooseBox = Box.createHorizontalBox();
		chooseBox.add(Box.createHorizontalStrut(20));
		chooseBox.add(autoStartBox);
		chooseBox.add(Box.createHorizontalGlue());

		Box box = Box.createHorizontalBox();
		box.add(Box.createHorizontalStrut(20));
		box.add(addButton);
		box.add(Box.createHorizontalStrut(5));
		box.add(removeButton);
		box.add(Box.createHorizontalGlue());

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		add(Box.createVerticalStrut(5));
		add(chooseBox);
		add(Box.createVerticalStrut(5));
		add(box);
		add(Box.createVerticalStrut(5));
		add(scrollPane);

		// Remove starts disabled because the new table has no selection.
		removeButton.setEnabled(table.getSelectedRowCount() > 0);
	}

	@Override
	List<FileSpec> getResults() {
		return tableModel.buildEntries("", dataType);
	}

	@Override
	boolean isReady() {
		// True whenever the auto-start box is ticked, regardless of how many rows exist.
		return autoStartBox.isSelected();
	}

	@Override
	void setSettings(ProgressHandler handler) {
	}

	@Override
	void setControlsEnabled(boolean enable) {
	}

	@Override
	boolean isValidSelection() {
		// Valid once at least one file or sample row is present.
		return tableModel.getRowCount() > 0;
	}

	/**
	 * Example: selected view rows {1, 4} are each translated through the sorter to their model
	 * indices, keeping selection order.
	 */
	private int[] getSelectedModelRows() {
		int[] rows = table.getSelectedRows();
		int[] toRet = new int[rows.length];
		int i = 0;
		for (int j : rows) {
			toRet[i++] = tableSorter.convertRowIndexToModel(j);
		}
		return toRet;
	}

	private class FileTableModel extends AbstractTableModel {
		// A null name means the row stands for the whole file.
		private List<String> names;

		/**
		 * Parallel to names: row i pairs names.get(i) with files.get(i), and every mutation
		 * updates both.
		 */
		private List<File> files;

		private FileTableModel() {
			names = new ArrayList<String>();
			files = new ArrayList<File>();
		}

		public String getColumnName(int column) {
			return "Files/Samples";
		}

		public int getRowCount() {
			return names.size();
		}

		public int getColumnCount() {
			return 1;
		}

		/**
		 * Whole-file rows, whose name is null, display the file name without its extension.
		 */
		public Object getValueAt(int row, int col) {
			String name = names.get(row);
			if (name != null)
				return name;
			return getBaseName(files.get(row));
		}

		public boolean isCellEditable(int x, int y) {
			return false;
		}

		/**
		 * Turns a 1-based column text into a 0-based index: null or empty gives 0, "3" gives 2,
		 * and non-numeric text such as "abc" gives -1.
		 */
		private int parseSampleColumn(String value) {
			if (value == null || value.isEmpty())
				return 0;
			try {
				return Integer.parseInt(value) - 1;
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		/**
		 * Returns the first index whose entry equals wanted exactly, case-sensitively, or -1 when
		 * none matches.
		 */
		private int indexOfHeader(final String[] header, final String wanted) {
			for (int i = 0; i < header.length; i++) {
				if (header[i].equals(wanted))
					return i;
			}
			return -1;
		}

		/**
		 * The null name marks a row that stands for the whole file.
		 */
		private void addFileRow(File file) {
			names.add(null);
			files.add(file);
			fireTableDataChanged();
		}

		public void loadSamples(final File file, final String headerRow,
				final String sampleColumn, Project data) {
			// With no sample column configured, the file is listed as a single row and not split.
			if (sampleColumn == null) {
				addFileRow(file);
				return;
			}
			// This local list shadows the names field, which is why the loop below writes through
			// this.names.
			List<String> names = settings.getBaseName(file);
			if (names.isEmpty()) {
				addFileRow(file);
				return;
			}
			// Samples already known to the current project are skipped.
			for (String name : names) {
				// Null or empty names are dropped; if every name is dropped, no row is added, but
				// a change event still fires.
				if (name != null && !name.isEmpty()
						&& (Project.getCurrent()).getAnnotatedSample(name) == null) {
					this.names.add(name);
					this.files.add(file);
				}
			}
			fireTableDataChanged();
		}

		public void removeRows(int[] ind) {
			// Sorts the caller's array in place and removes from the highest index down, so {0, 2}
			// deletes row 2 before row 0 and both lists stay aligned.
			Arrays.sort(ind);
			for (int i = ind.length - 1; i >= 0; i--) {
				names.remove(ind[i]);
				files.remove(ind[i]);
			}
			fireTableDataChanged();
		}

		/**
		 * Whole-file rows get the file's base name as their id, and every entry carries the
		 * absolute path; the baseDir and uid arguments do not enter the entries.
		 */
		public ArrayList<FileSpec> buildEntries(String baseDir, String uid) {
			ArrayList<FileSpec> saveInfo = new ArrayList<FileSpec>();
			for (int i = 0; i < files.size(); i++) {
				String name = names.get(i);
				if (name == null)
					name = getBaseName(files.get(i));
				FileSpec entry = new FileSpec(name, new HashMap(),
						"NoProcessingType", new HashMap(),
						new HashMap(), new HashMap(), dataType, files.get(i)
								.getAbsolutePath());
				saveInfo.add(entry);
			}
			return saveInfo;
		}
	}
}
