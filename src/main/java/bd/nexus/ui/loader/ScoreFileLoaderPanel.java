/*
 * Builds a loader step where the user picks mutation files and sees them expanded into sample rows
 * in a one-column table, then hands those rows on as FileSpec entries. The mutation settings are
 * loaded in the constructor before the UI is built. Each chosen file is split into base names by
 * the MutationProcessing stored under the panel's data type, and each name becomes a row paired
 * with its file. Row removal maps table selections back to model rows through the TableSorter
 * wrapper. isReady reports only the auto-start checkbox, while isValidSelection requires at least
 * one row.
 */
package bd.nexus.ui.loader;

import app.bratetix.FileSpec;
import app.nexus.ProviderRegistry;
import app.nexus.ui.LabelConstants;
import nexus.settings.mutation.AffyMipMutationTrack;
import nexus.settings.mutation.BAlleleFrequencyVcfSetting;
import nexus.settings.mutation.MutationProcessing;
import nexus.settings.mutation.MutationSettings;
import nexus.settings.mutation.OncoScanSettings;
import nexus.settings.mutation.VcfMutationTrack;
import app.ui.ProgressHandler;
import app.ui.table.TableSorter;
import app.ui.FileDialogs;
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

abstract class ScoreFileLoaderPanel extends LoaderStepPanel {

	/**
	 * Key under which the last used chooser directory is kept in the UI settings file;
	 * TextFileLoaderPanel uses the same string, so both panels share one remembered directory.
	 */
	final String directoryKey = "Mutation data directory";

	protected JDialog parent;

	private Project data;

	private String dataType;

	private MutationSettings mutationSettings;

	/**
	 * Set in buildUi to whether dataType equals AffyMipMutationTrack.displayName.
	 */
	private boolean scoreMode;

	private JXTable table;

	private SampleTableModel tableModel;

	private TableSorter tableSorter;

	private JCheckBox autoStartBox;

	ScoreFileLoaderPanel(JDialog parent, String dataType, Project data) {
		this.parent = parent;
		this.data = data;
		this.dataType = dataType;
		this.mutationSettings = ProviderRegistry.getProvider().getMutationSettings();
		// Loaded before buildUi so that later loadNamed calls in loadFile read the stored
		// settings.
		this.mutationSettings.load();
		buildUi();
	}

	void onFileChosen(File f) {
	}

	/**
	 * The processing is looked up by data type on every call; one file can yield several base
	 * names, each added as its own row with the same file, and an empty list adds nothing.
	 */
	private void loadFile(File file) {
		MutationProcessing processing = mutationSettings
				.loadNamed(this.dataType);
		List<String> baseNames = processing.getBaseName(file);

		for (String baseName : baseNames) {
			tableModel.addSample(baseName, file);
		}
	}

	private void buildUi() {
		Action addAction = new AbstractAction("Select File") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A fresh chooser is made per click, starting in the remembered directory when one
				// was stored.
				JFileChooser chooser = new JFileChooser();
				String loc = PropertyStore.getProperty(
						LabelConstants.UI_SETTINGS_FILE, directoryKey);
				if (loc != null) {
					chooser.setCurrentDirectory(new File(loc));
				}
				chooser.setFileFilter(createFileFilter());
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setMultiSelectionEnabled(true);
				chooser.setDialogTitle("Select File");
				if (JFileChooser.APPROVE_OPTION == chooser
						.showOpenDialog(parent)) {
					File[] files = chooser.getSelectedFiles();
					// Only the first selected file's parent is stored, and only when something was
					// selected.
					if (files.length > 0) {
						PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE,
								directoryKey, files[0].getParent());
					}
					for (File f : files) {
						loadFile(f);
					}
				}
				// Runs whether the dialog was approved or cancelled, so the enabled state always
				// matches the current row count.
				setControlsEnabled(isValidSelection());
			}
		};

		Action removeAction = new AbstractAction("Remove") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Selection indices are view rows, so they are converted to model rows before the
				// model deletes them.
				tableModel.removeRows(getSelectedModelRows());
				setControlsEnabled(isValidSelection());
			}
		};
		JButton addButton = new JButton(addAction);
		final JButton removeButton = new JButton(removeAction);

		scoreMode = dataType.equals(AffyMipMutationTrack.displayName);
		tableModel = new SampleTableModel();
		tableSorter = new TableSorter(tableModel);
		table = new JXTable(tableSorter);
		// JXTable's own sorting is turned off; ordering is left to the TableSorter wrapper hooked
		// to the header, which is why view and model rows can differ.
		table.setSortable(false);
		((TableSorter) table.getModel()).attachHeader(table
				.getTableHeader());
		table.addHighlighter(HighlighterFactory
				.createSimpleStriping(HighlighterFactory.QUICKSILVER));
		table.getSelectionModel()
				.addListSelectionListener(new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						// Ignores intermediate events while a selection drag is still in progress.
						if (e.getValueIsAdjusting())
							return;

						removeButton.setEnabled(table.getSelectedRowCount() > 0);
					}
				});
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setMaximumSize(new Dimension(2000, 2000));
		scrollPane.setMinimumSize(new Dimension(100, 100));
		scrollPane.setPreferredSize(new Dimension(2000, 2000));

		autoStartBox = new JCheckBox(
				"Automatically Start Processing After Data Loading");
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

		// Sets the starting state; with an empty table nothing is selected, so Remove starts
		// disabled.
		removeButton.setEnabled(table.getSelectedRowCount() > 0);
	}

	// Picks the chooser filter that fits the configured data type.
	private FileFilter createFileFilter() {
		if (OncoScanSettings.FORMAT_NAME.equals(dataType)) {
			return FileDialogs.mbzipFilter;
		} else if (VcfMutationTrack.DEFAULT_NAME.equals(dataType)
				|| BAlleleFrequencyVcfSetting.DISPLAY_NAME.equals(dataType)) {
			return FileDialogs.vcfFilter;
		} else {
			return new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Directories must pass so the user can browse into them.
					if (pathname.isDirectory()) {
						return true;
					}
					if (pathname != null) {
						String name = pathname.getName().toLowerCase();
						// Names are lowercased first, so for the AffyMip type "S1_Scores.TXT" is
						// accepted; every other type in this branch accepts any file.
						if (AffyMipMutationTrack.displayName
										.equals(dataType))
							return name.endsWith("_scores.txt");
						else
							return true;
					}
					return false;
				}

				@Override
				public String getDescription() {
					if (AffyMipMutationTrack.displayName.equals(dataType))
						return "score files (_scores.txt)";
					else
						return "*.*";
				}
			};
		}
	}

	@Override
	boolean isValidSelection() {
		return tableModel.getRowCount() > 0;
	}


	@Override
	List<FileSpec> getResults() {
		return tableModel.buildEntries();
	}

	@Override
	void setSettings(ProgressHandler handler) {

	}

	@Override
	public boolean isReady() {
		// Reports only the checkbox, independent of whether any rows were loaded.
		return autoStartBox.isSelected();
	}


	/**
	 * Example: selected view rows {0, 2} become whatever model indices the sorter maps them to, in
	 * the same order.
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

	/**
	 * names and files are parallel lists; index i in both describes one row, and addSample and
	 * removeRows change both together to keep them aligned.
	 */
	private class SampleTableModel extends AbstractTableModel {
		private List<String> names;

		private List<File> files;

		private SampleTableModel() {
			names = new ArrayList<String>();
			files = new ArrayList<File>();
		}

		public String getColumnName(int column) {
			return "Samples";
		}

		public int getRowCount() {
			return names.size();
		}

		public int getColumnCount() {
			return 1;
		}

		public Object getValueAt(int row, int col) {
			return names.get(row);
		}

		public void setValueAt(Object value, int row, int col) {
			names.set(row, (String) value);
			fireTableCellUpdated(row, col);
		}

		/**
		 * Cells are never editable, so setValueAt is not reached through in-table editing.
		 */
		public boolean isCellEditable(int x, int y) {
			return false;
		}

		public void addSample(String name, File file) {
			names.add(name);
			files.add(file);
			fireTableRowsInserted(names.size() - 1, names.size() - 1);
		}

		public void removeRows(int[] ind) {
			// Sorts the caller's array in place, then deletes from the highest index down so
			// earlier deletions do not shift later ones; for {3, 1} row 3 goes first, then row 1.
			Arrays.sort(ind);
			for (int i = ind.length - 1; i >= 0; i--) {
				names.remove(ind[i]);
				files.remove(ind[i]);
			}
			fireTableDataChanged();
		}

		public File getFile(int row) {
			return files.get(row);
		}

		/**
		 * One entry per row, keyed by sample name, with empty maps, "NoProcessingType", the
		 * panel's data type and the file path as chosen; a file holding several samples appears in
		 * several entries.
		 */
		private ArrayList<FileSpec> buildEntries() {
			ArrayList<FileSpec> saveInfo = new ArrayList<FileSpec>();
			for (int i = 0; i < names.size(); i++) {
				String id = names.get(i);
				FileSpec entry = new FileSpec(id, new HashMap(),
						"NoProcessingType", new HashMap(),
						new HashMap(), new HashMap(), dataType,
						getFile(i).getPath());
				saveInfo.add(entry);
			}
			return saveInfo;
		}
	}
}
