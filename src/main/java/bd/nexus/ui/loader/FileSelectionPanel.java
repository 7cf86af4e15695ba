/*
 * Builds the loader step where sample files are chosen for one array type: a table of chosen
 * files, Select Files and Remove actions, an optional probe-type combo and, for some types, a
 * correction-settings panel switched by a check box. The constructor resolves the type's process
 * settings and then lays out the controls. Chosen files either go straight into the table model
 * or, for settings-based types, are parsed on a background task whose per-sample callbacks add
 * rows on the event thread. getResults turns the table into FileSpecs, and setSettings saves the
 * correction setting and fetches a missing correction file, unzipping it when only a zip exists
 * remotely.
 */
package bd.nexus.ui.loader;

import app.framework.ProductInfo;
import app.io.ZipUtil;
import app.bratetix.FileSpec;
import app.bratetix.io.ApacheHtmlUpdater;
import bratetix.settings.SettingsIO;
import bratetix.settings.Setting;
import bratetix.settings.SettingsRegistry;
import app.nexus.ProviderRegistry;
import nexus.data.BuildSource;
import nexus.data.Project;
import nexus.data.Sample;
import bd.nexus.settings.DefaultSettingsRegistry;
import bd.nexus.settings.OncoSnpSettings;
import bd.nexus.settings.ProcessSettings;
import bd.nexus.settings.affy.CelSettings;
import bd.nexus.settings.affy.OncoScanSettings;
import bd.nexus.settings.affy.OschpTuScanSettings;
import bd.nexus.settings.custom.CustomDataType;
import app.ui.BackgroundTask;
import app.ui.ButtonBar;
import app.ui.ProgressHandler;
import app.ui.ComponentStripBorder;
import app.ui.DialogUtils;
import app.ui.FileDialogs;
import app.ui.table.SortableTableModel;
import app.util.AppException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * Represents a panel containing a table with the selected sample data and
 * allows additional data to be selected via a file chooser or a supplied
 * action.
 */
@SuppressWarnings("serial")
abstract class FileSelectionPanel extends LoaderStepPanel {

	/**
	 * Shared with CallingSettingsPanel; also sizes the info button beside the correction check
	 * box.
	 */
	public static final Icon infoIcon = CallingSettingsPanel.HELP_ICON;
	private Project project;
	protected String arrayType;
	/**
	 * True when chosen files must be parsed into samples in the background instead of being listed
	 * as plain files; also passed to SampleTableModel.
	 */
	private boolean settingsBased;
	/**
	 * Copied from the process settings: 0 means no probe-type combo is built, 1 builds one with an
	 * empty first entry, any other value builds one without it.
	 */
	private int probeTypeMode;
	private ProcessSettings processSettings;
	/**
	 * Name used in local and remote correction paths; null means no correction panel is built and
	 * isReady stays false.
	 */
	private String correctionArrayName;
	private JXTable fileTable;
	private JComboBox probeTypeCombo;
	private JLabel probeTypeLabel;
	private SampleTableModel fileListModel;
	private SortableTableModel sortableModel;
	protected JDialog parent;
	private CallingSettingsPanel settingsPanel;
	/**
	 * Stays null unless addCorrectionPanel ran, so every use checks it for null first.
	 */
	private JCheckBox correctionCheckBox;
	private ApacheHtmlUpdater downloader;
	private JPanel checkBoxPanel;
	private Action selectAction;
	private Action removeAction;

	/**
	 * initialize calls overridable create and layout methods, so a subclass override runs before
	 * the subclass's own field initializers.
	 */
	FileSelectionPanel(JDialog parent, String arrayType, Project project) {
		this.parent = parent;
		this.project = project;
		this.arrayType = arrayType;
		initialize();
	}

	private void initialize() {
		createComponents();
		layoutComponents();
	}

	protected void createComponents() {
		setLayout(new MigLayout("", "[]5[grow, fill]", ""));
		// The lookup result is dereferenced on the next line, so arrayType must be registered in
		// the settings registry.
		processSettings = ProviderRegistry.getProvider().getSettingsRegistry()
										  .getOrNull(arrayType);
		probeTypeMode = processSettings.getMode();
		selectAction = new AbstractAction("Select Files") {
			public void actionPerformed(ActionEvent e) {
				selectFiles();
			}
		};

		removeAction = new AbstractAction("Remove") {
			public void actionPerformed(ActionEvent e) {
				removeSelectedFiles();
			}
		};

		downloader = new ApacheHtmlUpdater(getCorrectionServer(), "nexus_data", null);
		// Falls back to the type name itself only when a GuideSettings entry of that name exists
		// relative to the working directory; otherwise it stays null.
		correctionArrayName = DefaultSettingsRegistry.mapToFamily(processSettings
																.getTypeName());
		if (correctionArrayName == null
				&& new File("GuideSettings/" + processSettings.getTypeName()).exists()) {
			correctionArrayName = processSettings.getTypeName();
		}
		// Fixed set of type names whose files are parsed per sample; the last name is matched as a
		// substring, the rest exactly.
		settingsBased = arrayType.equals("Illumina")
				|| arrayType.equals("Illumina ASCAT")
				|| arrayType.equals("Affymetrix MIP")
				|| arrayType.equals("Affymetrix MIP ASCAT")
				|| arrayType.equals("PennCNV Illumina")
				|| arrayType.equals("Affymetrix OncoScan CBZIP")
				|| arrayType.equals("BAM CoNIFER")
				|| arrayType.contains("BAM ngCGH (matched)");
		// Custom data types are also settings-based when they hold multiple samples or name a
		// non-empty sample column.
		if (!settingsBased && processSettings instanceof CustomDataType) {
			settingsBased = ((CustomDataType) processSettings)
					.isMultiple()
					|| ((CustomDataType) processSettings).getSampleColumnValue()
														 .length() > 0;
		}
		fileListModel = new SampleTableModel(settingsBased);

		sortableModel = new SortableTableModel(fileListModel);
		fileTable = new JXTable(sortableModel);
		// JXTable sorting is off because the SortableTableModel sorts through its own header hook,
		// which is why removal maps view rows to model rows.
		fileTable.setSortable(false);
		((SortableTableModel) fileTable.getModel()).attachHeader(fileTable
																		  .getTableHeader());

		fileTable.addHighlighter(HighlighterFactory
										 .createSimpleStriping(HighlighterFactory.QUICKSILVER));
	}

	protected void addProbeTypeSelector() {
		if (probeTypeMode != 0) {
			probeTypeLabel = new JLabel("Probe Type");
			String[] ptypes = project.getOrganism().getProbeMappings()
									 .getMappingNames()
									 .toArray(new String[0]);
			// For mappings A and B the combo holds {null, A, B}: arraycopy starts at index 1,
			// leaving index 0 null, so picking it yields a null probe type.
			if (probeTypeMode == 1) {
				// Mode 1 offers an empty first entry
				String[] temp = new String[ptypes.length + 1];
				System.arraycopy(ptypes, 0, temp, 1, ptypes.length);
				probeTypeCombo = new JComboBox(temp);
			} else {
				probeTypeCombo = new JComboBox(ptypes);
			}

			add(probeTypeLabel);
			add(probeTypeCombo, "span, wrap");
		}
	}

	protected void addCorrectionControls() {
		// Shown only for two product codes and only when a correction name was resolved.
		if (("NX".equals(ProductInfo.getProductCodeStatic()) ||
				"NA".equals(ProductInfo.getProductCodeStatic())) && correctionArrayName != null) {
			addCorrectionPanel(selectAction, processSettings.getTypeName());
		}
	}

	protected JPanel addButtonPanel() {
		JPanel panel = ButtonBar.createButtonBar(new Action[] {
				selectAction, removeAction }, false, 10);
		add(panel, "span, growx, wrap");
		return panel;
	}

	protected JScrollPane addTablePane() {
		JScrollPane pane = new JScrollPane(fileTable);
		add(pane, "span, pushy, grow, wrap");
		return pane;
	}

	/**
	 * MigLayout rows are added top to bottom, so this order fixes the screen order: probe type,
	 * correction panel, buttons, table.
	 */
	protected void layoutComponents() {
		addProbeTypeSelector();
		addCorrectionControls();
		addButtonPanel();
		addTablePane();
	}

	protected void addFiles(File[] files) {
		if (files == null) {
			return;
		}
		// Every file is checked before any is added, so one missing file aborts the whole batch.
		for (File file : files) {
			if (!file.exists()) {
				JOptionPane.showMessageDialog(this, "The file " + file
						+ " doesnt.exist");
				return;
			}
		}
		// Settings-based imports finish asynchronously, so the control state is refreshed in
		// onFinished rather than here.
		if (settingsBased) {
			processFilesInBackground(files);
		} else {
			addNewFiles(files);
			setControlsEnabled(isValidSelection());
		}
	}

	protected void selectFiles() {
		addFiles(FileDialogs
						 .chooseMultipleFiles(this, true, getFileFilter(),
											  "Add Sample Data"));
	}

	/**
	 * Gets the file filter for this array type.
	 */
	private FileFilter getFileFilter() {
		// Several types share a filter; any type not listed gets null, which is passed to the
		// chooser unchanged.
		if (CelSettings.celLabel.equals(arrayType)) {
			return FileDialogs.celFilter;
		} else if ("Affymetrix CYCHP Segmented Data".equals(arrayType)) {
			return FileDialogs.cychpFilter;
		} else if ("Affymetrix CNCHP Copy Number".equals(arrayType)
				|| "Affymetrix CNCHP Log Ratio".equals(arrayType)) {
			return FileDialogs.cnchpFilter;
		} else if (OncoSnpSettings.NAME.equals(arrayType)) {
			return FileDialogs.oncoSnpFilter;
		} else if ("Affymetrix OncoScan CBZIP".equals(arrayType)) {
			return FileDialogs.cbzipFilter;
        } else if (OschpTuScanSettings.oschpTuScanName.equals(arrayType)) {
            return FileDialogs.oschpFilter;
		} else if ("BAM (pooled reference)".equals(arrayType)) {
			return FileDialogs.bamFilter;
		} else if ("BAM (multiscale reference)".equals(arrayType)) {
			return FileDialogs.bamFilter;
		} else if ("BAM (self-reference)".equals(arrayType)) {
			return FileDialogs.bamFilter;
		} else if ("PG-Find BAM (self-reference)".equals(arrayType)) {
			return FileDialogs.bamFilter;
		}
		return null;
	}

	private void removeSelectedFiles() {
		// Selected indices are view rows; each goes through toModelIndex so the right model rows
		// are removed when the view is sorted.
		int[] rows = fileTable.getSelectedRows();
		int[] modRows = new int[rows.length];
		for (int i = 0; i < rows.length; i++) {
			modRows[i] = sortableModel.toModelIndex(rows[i]);
		}
		fileListModel.removeRows(modRows);
		setControlsEnabled(isValidSelection());
	}
	
    private void processFilesInBackground(final File[] files) {
        // doWork runs off the event thread; its return value is the error text read back in
        // onFinished.
        new BackgroundTask(parent, false) {
            @Override
            protected Object doWork(ProgressHandler handler) {
                SampleImporter importer = new SampleImporter(project) {
                    @Override
					void onSampleLoaded(final String sampleName, final FileSpec data) {
                        // The importer calls back on the worker thread, so rows are added on the
                        // event thread to keep Swing model updates there.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                addProcessedFile(sampleName, data);
                            }
                        });
                    }
                };
                // Branches that return hand the importer's error text to onFinished; branches that
                // fall through return null and show no error dialog.
                if (arrayType.equals("Illumina") || arrayType.equals("Illumina ASCAT")) {
                    return importer.importIlluminaReports(files, arrayType);
                } else if (arrayType.equals("PennCNV Illumina")) {
                    return importer.importIlluminaReports(files, "PennCNV Illumina");
                } else if (arrayType.equals("Affymetrix MIP") || arrayType.equals("Affymetrix MIP ASCAT")) {
					importer.importAffyFiles(files, arrayType);
				} else if ("Affymetrix OncoScan CBZIP".equals(arrayType)) {
					return importer.importRegionFiles(files, (OncoScanSettings) processSettings);
				} else if (arrayType.contains("BAM")) {
					importer.importBaseNameFiles(files, arrayType);
				} else {
					// The combo is null when probeTypeMode is 0, and the empty first entry of mode
					// 1 is null too; both give a null probe type.
					Object p = probeTypeCombo == null ? null : probeTypeCombo.getSelectedItem();
					importer.importCustomFiles(files, (CustomDataType) processSettings, p == null ? null : p.toString());
				}
                return null;
            }
            @Override
            protected void onFinished(boolean cancelled) {
                // Also runs after cancellation; null or empty text means no error dialog.
                String errors = (String) getResult();
                setControlsEnabled(isValidSelection());
                fileListModel.fireTableDataChanged();
                if (errors != null && !"".equals(errors)) {
                	DialogUtils.showTextDialog(parent, "", errors, "Errors");
                }
            }
        }.start(false);
    }
	
	private void addNewFiles(File[] files) {
		// Snapshot of the files already in the table, taken before this batch is added.
		ArrayList<File> origFiles = new ArrayList<File>(fileListModel
				.getFiles());
		// Skip files in the selection list that
		// they already have in their table
		for (File file : files) {
			boolean contains = false;
			String cleanFile = cleanName(file.getName());
			for (File origFile : origFiles) {
				String origName = origFile.getName();
				String newName = file.getName();
				// Names count as duplicates when their cleaned forms match exactly,
				// case-sensitively.
				if (cleanName(origName).equals(cleanName(newName))) {
					contains = true;
					break;
				}
			}

			// Add it if it isn't found in the file list
			if (!contains) {
				for (Sample s : project.getSamples()) {
					if (cleanName(cleanFile).equalsIgnoreCase(s.getLabel())) {
						break;
					}
				}
				fileListModel.addFile(file);
				// Fires a full data change after each added file, not once per batch.
				fileListModel.fireTableDataChanged();
			}
		}
	}

	private String cleanName(String name) {
		return FileDialogs.cleanFileName(name);
	}

	void addProcessedFile(String sampleFilename, FileSpec sampleSpec) {
		// Null or empty sample names are dropped without notice.
		if (sampleFilename != null && !sampleFilename.isEmpty()) {
			fileListModel.addSample(sampleFilename, sampleSpec);
			fileListModel.fireTableDataChanged();
			return;
		}
	}

	/**
	 * Overrides the parent's method to returns the analyses from the file list
	 * model.
	 */
	@Override
	ArrayList<FileSpec> getResults() {
		// Gives a null probe type when mode is 0 or when mode 1's empty entry is selected.
		Object p = probeTypeMode == 0 ? null
				: probeTypeCombo.getSelectedItem();
		return fileListModel.getAnalyses(p == null ? null : p.toString(),
				arrayType);
	}

	/**
	 * Overrides the parent's method to determine if the correction settings
	 * are selected.
	 */
	@Override
	boolean isReady() {
		// True only when the correction panel was built and its check box is ticked.
		return correctionArrayName != null && correctionCheckBox != null
				&& correctionCheckBox.isSelected();
	}

	/**
	 * Overrides the parent's method to determine if there is a non-empty file
	 * list.
	 */
	@Override
	boolean isValidSelection() {
		// Drives enabling of the step's controls after every add, remove and background import.
		return fileListModel.getRowCount() > 0;
	}

	protected int getRowCount() {
		return fileListModel.getRowCount();
	}

	/**
	 * The server of the correction files, "correction_url" when that system property is set.
	 */
	private static String getCorrectionServer() {
		// Callers append "nexus_data/" directly, so an override must end with a slash.
		return System.getProperty("correction_url", "http://www.datahost.example/");
	}

	/**
	 * Overrides the parent's method that checks the selected correction file.
	 * If it doesnt exist, attempts to download the file from the remote
	 * server. Also handles unzipping; an I/O error while unzipping is rethrown.
	 */
	@Override
	void setSettings(ProgressHandler pm) {
		// Same condition as isReady; otherwise the onNoCorrection hook runs, which does nothing by
		// default.
		if (correctionArrayName != null && correctionCheckBox != null
				&& correctionCheckBox.isSelected()) {
			// Saved before any download, so the setting is stored even if the file cannot be
			// fetched.
			saveSettings();
			File systematicFile = settingsPanel.getCorrectionFile();

			// If selected file doesnt exist, attempt to download
			if (systematicFile != null && !systematicFile.exists()) {
				pm.setMessage("Downloading correction file for selected array type");

				// For organism O, correction name F and file x.txt the remote path is
				// O/systematic_correction/F/x.txt.
				String s = project.getOrganism().getOrganism() + "/systematic_correction/" + correctionArrayName
						+ "/" + systematicFile.getName();
				Date modDate = downloader.getLastModified(s);

				// We might have to try to download a zip file instead
				if (modDate == null) {
					// A null modification date is taken to mean the file is absent remotely, so
					// x.txt is retried as x.zip.
					systematicFile = FileDialogs.changeExtension(systematicFile, ".zip");
					s = project.getOrganism().getOrganism() + "/systematic_correction/" + correctionArrayName
							+ "/" + systematicFile.getName();
					modDate = downloader.getLastModified(s);
				}
				// Downloads into the local file's directory under the same name; unzipping happens
				// only when the download reports success.
				if (modDate != null
						&& downloader.updateFileAs(systematicFile.getParent(),
								getCorrectionServer() + "nexus_data/" + s,
								systematicFile.getName(), pm)) {
					if (systematicFile.getName().endsWith(".zip")) {
						pm.setMessage("Unzipping file...");
						// Unzip, throw an exception if an IO error occurs
						try {
							// Extracts beside the zip; on IOException the error is wrapped in
							// AppException and the zip is not deleted.
							ZipUtil.unzip(systematicFile, systematicFile.getParentFile(), pm);
						} catch (IOException ex) {
							throw new AppException(ex);
						}
						// Delete the zip file
						systematicFile.delete();
					}
				}
			}
		} else {
			onNoCorrection();
		}
	}

	/**
	 * Adds the panel's settings to the registry and saves it together with
	 * the secondary registry.
	 */
	protected void saveSettings() {
		// Both registries are reloaded from storage before the new setting is added, so the pair
		// is written from stored content plus this setting.
		SettingsRegistry registry = ProviderRegistry.getProvider().
				getSettingsRegistry();
		SettingsRegistry secondary = ProviderRegistry.getProvider().
				getMutationSettings();
		registry.load();
		secondary.load();
		Setting s = getSettings();
		registry.add(s);
		// The pair is written to the primary registry's file.
		SettingsIO.savePair(registry, secondary, registry.getFile());
	}

	protected Setting getSettings() {
		return settingsPanel.loadSettings();
	}

	protected void onNoCorrection() {
		/* ignore */
	}

	/**
	 * Creates the correction settings panel together with the check box that
	 * enables it.
	 * 
	 * @param mainAction
	 *            The action enabled or disabled with the check box - this
	 *            will be passed to the panel.
	 */
	private void addCorrectionPanel(Action mainAction, String expTypeName) {
		settingsPanel = new CallingSettingsPanel(mainAction, correctionArrayName, expTypeName);
		// Choices combine local and remote correction file names.
		settingsPanel.setArrayTypes(getCorrectionFileNames());
		correctionCheckBox = new JCheckBox("Set processing settings based on the following and process", true);
		// Unticking enables the main action outright; ticking enables it only once the panel
		// selection is complete, and whenever it ends up disabled every row is removed.
		correctionCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				settingsPanel.setControlsEnabled(correctionCheckBox.isSelected());
				mainAction.setEnabled(!correctionCheckBox.isSelected()
						|| settingsPanel.isSelectionComplete());
				if (!mainAction.isEnabled()) {
					fileTable.selectAll();
					removeSelectedFiles();
				}
			}
		});
		
		checkBoxPanel = new JPanel();
		// Mouse events on this panel are passed on to the child under the pointer.
		checkBoxPanel.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) { forwardMouseEvent(checkBoxPanel, e); }
			@Override
			public void mouseEntered(MouseEvent e) { forwardMouseEvent(checkBoxPanel, e); }
			@Override
			public void mouseExited(MouseEvent e) { forwardMouseEvent(checkBoxPanel, e); }
			@Override
			public void mousePressed(MouseEvent e) { forwardMouseEvent(checkBoxPanel, e); }
			@Override
			public void mouseReleased(MouseEvent e) { forwardMouseEvent(checkBoxPanel, e); }
		});
		
		checkBoxPanel.setLayout(new FlowLayout());
		JButton infoButton = new JButton(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				DialogUtils.showTextDialog(parent, null,
						"If you select this option, a number of important processing parameters are adjusted based "
						+ "on your data. The software will process your samples automatically with these settings " +
						"after you click the Done button.",
						"INFORMATION");
			}
		});
		infoButton.setIcon(infoIcon);
		// Caps the button at the icon size plus 10 pixels each way.
		infoButton.setMaximumSize(new Dimension(infoIcon.getIconWidth() + 10, infoIcon
				.getIconHeight() + 10));
		infoButton.setContentAreaFilled(false);
		checkBoxPanel.add(infoButton);
		checkBoxPanel.add(correctionCheckBox);
        List<Component> components = new ArrayList<Component>();
        components.add(infoButton);
        components.add(correctionCheckBox);
        // The info button and check box are drawn as a strip on the settings panel's etched
        // border.
        ComponentStripBorder border = new ComponentStripBorder(
                components, settingsPanel, BorderFactory
                        .createEtchedBorder());
        settingsPanel.setBorder(border);
		add(settingsPanel, "span, growx, wrap");
	}

	private void forwardMouseEvent(JPanel panel, MouseEvent e) {
		
		// Events landing on the panel's own background are ignored.
		Component component = panel.getComponentAt(e.getPoint());
		
		if (component == panel) {
			return;
		}
		
		// The copy is retargeted at the child with x forced to 1 and the original y kept.
		Point p = e.getPoint();
		
 		// create a copy of the event for the component, with x set to 1
		MouseEvent copy = new MouseEvent(component,
			e.getID(), e.getWhen(), e.getModifiers(),
			1, p.y, e.getClickCount(), e.isPopupTrigger(),
			e.getButton());
		
		// redispatch the mouse event
		component.dispatchEvent(copy);
	}
	
	private String[] getCorrectionFileNames() {
		// A set, so names found both locally and remotely appear once; order is unspecified.
		HashSet<String> names = new HashSet<String>();

		BuildSource source = BuildSource.getCurrentInstance();

		// Add local correction files
		File cacheDir = source.getOrganismDir();
		// Local files sit under organismDir/<correction name>, with no systematic_correction
		// level, and are listed without filtering by extension.
		if (cacheDir.exists()) {
			File systematicDir = new File(cacheDir, correctionArrayName);
			if (systematicDir.exists()) {
				names.addAll(Arrays.asList(systematicDir.list()));
			}
		}

		// Add remote files
		String[] remoteFiles = downloader.listRemoteFiles(source.getOrganism() + "/systematic_correction/"
				+ correctionArrayName);
		// A null or empty remote listing leaves only the local names.
		if (remoteFiles != null && remoteFiles.length > 0) {
			for (String name : remoteFiles) {
				if (name.endsWith(".zip")) {
					// Remote zips are offered under their .txt name, e.g. a.zip becomes a.txt,
					// matching setSettings, which asks for .txt first and falls back to .zip.
					name = name.replace(".zip", ".txt");
				}
				if (name.endsWith(".txt")) {
					names.add(name);
				}
			}
		}

		return names.toArray(new String[0]);
	}

	protected String getArrayType() {
		return arrayType;
	}
}
