/*
 * Shows database samples in a table where the user marks some of them, then downloads them into
 * the open project, downloads and views them, or emails their ids. A constructor fills a
 * SampleTableModel, and initLayout wraps it in a SortableTableModel shown by a JXTable. A
 * table-model listener keeps the status text and button enablement in step with the marked
 * samples. The inner ColumnVisibilityControl adds toggles for project-info and factor columns and
 * writes visibility to PropertyStore under keys prefixed with COLUMN_VIS_KEY; onClose also stores
 * whether project info was shown. download checks the open project, then does the work in a
 * BackgroundTask and restores the window when it ends.
 */
package app.client.ui;

import app.framework.ProductInfo;
import app.framework.license.LicenseManager2;
import bd.net.cn.DBProject;
import bd.net.cn.DBSample;
import bd.net.cn.protocol.SampleAndProjectListResponse;
import app.bratetix.ui.UiConstants;
import app.nexus.TaskLauncher;
import app.nexus.ProjectManager;
import nexus.data.Project;
import nexus.data.BuildSource;
import app.nexus.ui.GenomeTabPanel;
import bd.nexus.ui.loader.LoaderTabbedPane;
import app.ui.ApplicationUi;
import app.ui.WatermarkDialog;
import app.ui.BackgroundTask;
import app.ui.ButtonBar;
import app.ui.ColumnControl;
import app.ui.DemoWatermarkPane;
import app.ui.DialogUtils;
import app.ui.MailUtils;
import app.ui.CheckListDialog;
import app.ui.ProgressHandler;
import app.ui.table.SortableTableModel;
import app.ui.table.BaseCellRenderer;
import app.util.Comparators;
import app.util.PropertyStore;
import app.util.TextUtil;
import app.util.TooltipDelays;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.ColumnControlButton;
import org.jdesktop.swingx.table.TableColumnExt;

public class SampleDownloadPanel extends JPanel {
	/**
	 * Prefix of every stored preference key; a column's key is this prefix plus its name, e.g.
	 * "dbColVis" + "Data Type".
	 */
	private static final String COLUMN_VIS_KEY = "dbColVis";
	private static final String ANY_COLUMNS_KEY = "anyColumns";
	private static final String DATA_TYPE_COLUMN = "Data Type";
	/**
	 * Flag key written once any column visibility has been saved; isColumnVisible only reads
	 * per-column keys after it is set.
	 */
	private static final String PERSISTED_KEY = "PERSISTED";

	private JXTable table;
	private SampleTableModel sampleModel;
	private SortableTableModel tableModel;
	private boolean showEmail;
	private DBProject project;
	private JLabel statusLabel;
	/**
	 * Mirrors whether any project column is visible; recomputed in restoreVisibility and
	 * onColumnChanged, and read by onClose.
	 */
	private boolean showProjectInfo;
	private ColumnControl.ColumnControlItem factorToggle;
	private ColumnControl.ColumnControlItem projectInfoToggle;
	private ColumnVisibilityControl columnControl;
	private String returnPath;
	/**
	 * True only when built from a response; then project columns start hidden and the factor
	 * toggle starts checked.
	 */
	private boolean fromResponse;

	/**
	 * Starts with no samples, no email button and fromResponse false; returnPath is assigned after
	 * initLayout, which does not read it.
	 */
	SampleDownloadPanel(final String returnPath) {
		this(Collections.EMPTY_LIST);
		this.returnPath = returnPath;
	}

	private SampleDownloadPanel(final List<DBSample> samples) {
		sampleModel = new SampleTableModel(false, LicenseManager2.isAccessAllowed());
		sampleModel.setSamples(samples);
		initLayout();
	}

	/**
	 * Every field initLayout reads (showEmail, fromResponse) must be assigned before the call,
	 * because initLayout decides buttons and column visibility from them.
	 */
	public SampleDownloadPanel(final SampleAndProjectListResponse response,
							   final boolean showEmailButton,
							   final DBProject project,
							   final String returnPath) {
		sampleModel = new SampleTableModel(true, LicenseManager2.isAccessAllowed());
		sampleModel.setResponse(response);
		showEmail = showEmailButton;
		this.project = project;
		fromResponse = true;
		this.returnPath = returnPath;
		initLayout();
	}

	public SampleDownloadPanel(final SampleAndProjectListResponse response,
						  final List<String> selectedNames,
						  final DBProject project,
						  final String returnPath) {
		this(response, false, project, returnPath);
		// The array is sized to the model's row count and indexed by model row, so each
		// preselected name is looked up with indexOfSample.
		final boolean[] selection = new boolean[sampleModel.getRowCount()];
		for (String sampleName : selectedNames) {
			selection[sampleModel.indexOfSample(sampleName)] = true;
		}

		sampleModel.setSelection(selection);
		// Firing the change runs the listener from initLayout, which refreshes the status and
		// enables Download for the preselected rows.
		sampleModel.fireTableDataChanged();
	}

	public SortableTableModel getTableModel() {
		return tableModel;
	}

	private void initLayout() {
		// One filling column; the button row keeps its preferred height, then a 10 pixel gap, then
		// the table row takes the remaining space.
		setLayout(new MigLayout("fill", "[fill]", "[pref!]10[grow,fill]"));

		final JPanel buttonPanels = new JPanel();
		buttonPanels.setLayout(new BoxLayout(buttonPanels, BoxLayout.X_AXIS));

		final List<AbstractAction> actions = new ArrayList<AbstractAction>(4);
		// The select and download buttons appear only when the product code is not "NS" and the
		// license allows access; Email depends only on showEmail.
		if (!"NS".equals(ProductInfo.getProductCodeStatic()) &&
			LicenseManager2.isAccessAllowed()) {
			actions.add(selectAction);
			actions.add(downloadAction);
			actions.add(downloadViewAction);
		}
		if (showEmail) {
			actions.add(emailAction);
		}

		buttonPanels.add(ButtonBar.createButtonBar(actions.toArray(new AbstractAction[0]), false, 10));
		if (!ProductInfo.isProductCode("NS")) {
			statusLabel = new JLabel();
			buttonPanels.add(Box.createHorizontalGlue());
			buttonPanels.add(statusLabel);
		}
		add(buttonPanels, "growx, wrap");

		// All actions start disabled; the model listener and the table selection listener below
		// enable them once rows exist.
		selectAction.setEnabled(false);
		downloadAction.setEnabled(false);
		downloadViewAction.setEnabled(false);
		emailAction.setEnabled(false);

		sampleModel.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				updateStatus();
				// countSelected counts samples marked with Select or preselected, not rows
				// highlighted in the table.
				downloadAction.setEnabled(sampleModel.countSelected() > 0);
				downloadViewAction.setEnabled(sampleModel.countSelected() > 0);
				emailAction.setEnabled(sampleModel.countSelected() > 0);
			}
		});

		tableModel = new SortableTableModel(sampleModel);
		// String columns sort with nulls after values.
		tableModel.setColumnComparator(String.class, Comparators.NULLS_LAST_STRING);
		table = new JXTable(tableModel);
		table.addMouseListener(TooltipDelays.mouseAdapter);

		// Use a word-wrapping renderer for descriptions and keywords.
		applyRenderers();
		table.setColumnControlVisible(true);
		table.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);
		table.packAll();
		// JXTable's own sorting is off; sorting is done by the SortableTableModel through the
		// header installed next.
		table.setSortable(false);
		tableModel.installHeader(table.getTableHeader());

		table.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				selectAction.setEnabled(table.getSelectedRowCount() > 0);
			}
		});


        table.setColumnControlVisible(true);
        columnControl = new ColumnVisibilityControl(table);
        table.setColumnControl(columnControl);
        // projectInfoToggle is assigned only in createItems, so by this line the column control
        // has built its items; hiding all project columns first lets restoreVisibility show just
        // those preferred.
        projectInfoToggle.onToggle(false);
        columnControl.restoreVisibility();

		// Aberration frequency columns are hidden by default.
		final String[] aberrationFrequencies = new String[] {
			"One copy gain",
			"One copy loss",
			"Two or more copy gain",
			"Two copy loss"
		};
		for (String aberrationFrequency : aberrationFrequencies) {
			final TableColumnExt col = table.getColumnExt(aberrationFrequency);
			if (col != null) {
				col.setVisible(false);
			}
		}

		final JScrollPane scroller = new JScrollPane(table);
		add(scroller, "growx");

		// The checkbox follows showProjectInfo as recomputed by restoreVisibility, and is disabled
		// when the model has no project columns.
		projectInfoToggle.setChecked(showProjectInfo);
		projectInfoToggle.setEnabled(sampleModel.getProjectColumns().length > 0);
		factorToggle.setChecked(fromResponse);
	}

	@Override
	public void doLayout() {
		// Columns are fitted before the normal layout so the viewport's new width is used.
		fitColumns();
		super.doLayout();
	}

	private void fitColumns() {
		final int width = table.getParent().getWidth();
		// A zero width means the viewport is not sized yet, so layout is retried on a later
		// event-queue pass.
		if (width == 0) {
			SwingUtilities.invokeLater(new Runnable() { public void run() { doLayout(); } });
		} else if (table.getColumnModel().getTotalColumnWidth() < width) {
			table.setHorizontalScrollEnabled(false);
			table.packAll();
			table.setHorizontalScrollEnabled(true);
		}
	}

	private void updateStatus() {
    	// With 12 rows and 3 marked samples the label reads "Samples :12 / Selected: 3"; an empty
    	// table clears it.
    	if (table.getRowCount() > 0) {
    		final StringBuilder statusText = new StringBuilder("Samples :");
			statusText.append(table.getRowCount());
			statusText.append(" / Selected: ");
			statusText.append(sampleModel.countSelected());		

			setStatus(statusText.toString());
    	} else {
    		setStatus("");
    	}
    }

	private final AbstractAction downloadAction = new AbstractAction("Download") {
		public void actionPerformed(final ActionEvent e) {
			download(false);
		}
	};

	private final AbstractAction downloadViewAction = new AbstractAction("Download & View") {
		public void actionPerformed(final ActionEvent e) {
			// The current results view saves its state before the download replaces what it shows.
			final GenomeTabPanel reviewPanel = LoaderTabbedPane.getInstance().getResultsView();
			if (reviewPanel != null) {
				reviewPanel.saveState();
			}
			download(true);
		}
	};

	private final AbstractAction selectAction = new AbstractAction("Select") {
		// Replaces the whole marked set with the highlighted rows; rows marked earlier but not
		// highlighted now are unmarked.
		public void actionPerformed(final ActionEvent e) {
			final int[] selectedIndexes = table.getSelectedRows();
			final boolean[] selection = new boolean[table.getRowCount()];
			for (int i = 0; i < selectedIndexes.length; i++) {
				// Highlighted rows are view indexes; toModelRow maps them back, e.g. view row 0
				// sorted from model row 5 marks selection[5].
				selection[((SortableTableModel)table.getModel()).toModelRow(selectedIndexes[i])] = true;
			}

			sampleModel.setSelection(selection);
		}
	};

	private final AbstractAction emailAction = new AbstractAction("Email") {
		public void actionPerformed(final ActionEvent e) {
			final String line = System.getProperty("line.separator");
			// Selected sample ids are joined one per line with the platform line separator.
			final String samplesToSend = TextUtil.joinObjects(sampleModel.getSelectedSampleIds(), line);
			final String message = "You can retrieve and view the following sample(s) from Nexus DB:" + line +
				line +
                samplesToSend + line + line +
                line +
				"You can get Nexus Copy Number Reader from Acme Labs (www.acme-labs.example)";
			// The top-level ancestor is cast to JDialog, so this action needs the panel to be
			// shown through showInWindow.
			MailUtils.sendMail(((JDialog)getTopLevelAncestor()), "Samples in Nexus DB ready for review",
							   message);
		}
	};

	public void setStatus(final String status) {
		// statusLabel exists only when the product code is not "NS", so status updates are ignored
		// otherwise.
		if (statusLabel != null) {
			statusLabel.setText(status);
		}
	}

	void setReturnPath(final String returnPath) {
		this.returnPath = returnPath;
	}

	/**
	 * Replacing the response may replace the columns, so renderers are reapplied, factor columns
	 * hidden, and project columns restored from preferences.
	 */
	public void loadResponse(final SampleAndProjectListResponse response) {
		sampleModel.setResponse(response);
		applyRenderers();
		factorToggle.onToggle(false);
		columnControl.restoreVisibility();
		projectInfoToggle.setChecked(showProjectInfo);
		projectInfoToggle.setEnabled(sampleModel.getProjectColumns().length > 0);
	}

	/**
	 * Column preferences are saved only when project info is shown; the shown flag is stored every
	 * time under "dbColVisanyColumns".
	 */
	public void onClose() {
		if (showProjectInfo) {
			saveColumnVisibility();
		}
		PropertyStore.setProperty(UiConstants.UI_SETTINGS_FILE, COLUMN_VIS_KEY + ANY_COLUMNS_KEY,
				Boolean.toString(showProjectInfo));
	}

	private void applyRenderers() {
		// One renderer, limited to 10 words, is shared by both columns; either column is skipped
		// when the model lacks it.
		final BaseCellRenderer renderer = new BaseCellRenderer();
		renderer.setMaxWords(10);

		final TableColumn descColumn = table.getColumnExt("P.Description");
		final TableColumn keywordsColumn = table.getColumnExt("P.Keywords");
		if (descColumn != null) {
			descColumn.setCellRenderer(renderer);
		}
		if (keywordsColumn != null) {
			keywordsColumn.setCellRenderer(renderer);
		}
	}

	private void download(final boolean analyze) {
		// Every download needs an open project to receive the samples.
		if (Project.getCurrent() == null) {
			ApplicationUi.getInstance().showMessage(getTopLevelAncestor(),
					"You must have a project open to download samples.",
					"Message");
			return;
		}

		// Only when a DB project is known are species and build compared, both ignoring case; any
		// mismatch stops before anything is downloaded.
		if (project != null) {
			final BuildSource buildSource = Project.getCurrent().getOrganism();
			if (!project.organism.species().equalsIgnoreCase(buildSource.getOrganism())) {
				ApplicationUi.getInstance().showMessage(getTopLevelAncestor(),
						"Organism of sample(s) selected for download does not\n" +
						"match the organism of the currently open project.",
						"Message");
				return;
			}
			if (!project.organism.build().equalsIgnoreCase(buildSource.getAssembly())) {
				ApplicationUi.getInstance().showMessage(getTopLevelAncestor(),
						"Organism build of sample(s) selected for download does not\n" +
						"match the organism build of the currently open project.",
						"Message");
				return;
			}
		}

		// Ids and owners are read now, before the dialog may be disposed, and the background task
		// uses these copies.
		final List<String> samples = sampleModel.getSelectedSampleIds();
		final List<String> annotations = sampleModel.getSelectedOwners();

		// The tag dialog may change returnPath, and that value is kept for later downloads.
		returnPath = TagEditorPanel.showTagDialog((Window)getTopLevelAncestor(), returnPath);

		getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// During the download a watermark dialog blocks input with its glass pane and ignores the
		// close button; restoreWindow undoes both.
		if (getTopLevelAncestor() instanceof WatermarkDialog) {
			((DemoWatermarkPane)((WatermarkDialog)getTopLevelAncestor()).getGlassPane()).activate(null);
			((WatermarkDialog)getTopLevelAncestor()).setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		}
		// Download & View closes this dialog and a parent dialog; dispose does not send
		// windowClosing, so onClose does not run on this path.
		if (analyze) {
			final JDialog dialog = (JDialog)getTopLevelAncestor();
			final Container parent = dialog.getParent();
			dialog.dispose();
			if (parent instanceof JDialog) {
				((JDialog)parent).dispose();
			}
		}

		new BackgroundTask(true) {
			@Override
			protected Object doWork(final ProgressHandler h) {
				// Passes the captured ids, owners and returnPath plus the task's progress handler
				// to the task launcher.
				ProjectManager.getInstance().getTaskLauncher().downloadSamples(samples, annotations, h, false, returnPath);
				return null;
			}

			@Override
			protected void onFailure() {
				// A failure only restores the window; the buttons and notification are left to
				// onFinished.
				restoreWindow();
			}

			@Override
			protected void onFinished(final boolean cancelled) {
				// After the download, buttons follow the marked count again; a plain download
				// shows a notification, Download & View starts analysis of the selection.
				restoreWindow();
				downloadAction.setEnabled(sampleModel.countSelected() > 0);
				downloadViewAction.setEnabled(sampleModel.countSelected() > 0);
				if (!analyze) {
					ApplicationUi.getInstance().showNotification("Download complete.", "Sample Download");
				} else {
					TaskLauncher.analyzeSelection();
				}
			}

			private void restoreWindow() {
				getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());
				if (getTopLevelAncestor() instanceof WatermarkDialog) {
					((DemoWatermarkPane)((WatermarkDialog)getTopLevelAncestor()).getGlassPane()).deactivate();
					((WatermarkDialog)getTopLevelAncestor()).setDefaultCloseOperation(
						WindowConstants.DISPOSE_ON_CLOSE);
				}
			}
		}.start(true);
	}

    /**
     * Column menu for the table that adds the two group toggles and moves factor columns out of
     * the normal list into a separate checklist.
     */
    private final class ColumnVisibilityControl extends ColumnControl {
		private List<ColumnControlButton.ColumnVisibilityAction> factorActions;

		public ColumnVisibilityControl(final JXTable table) {
			super(table);
		}

		@Override
		protected List<ColumnControlItem> createItems() {
			final List<ColumnControlItem> items = new ArrayList<ColumnControlItem>(2);

			// Assigns the outer field so initLayout and loadResponse can drive this toggle.
			projectInfoToggle = new ColumnControlItem("Show Project Info") {
				@Override
				public void onToggle(final boolean projectInfoVisible) {
					showProjectInfo = projectInfoVisible;
					for (String column : sampleModel.getProjectColumns()) {
						setColumnVisible(column, projectInfoVisible);
					}
					// The data type column follows its stored preference.
					setColumnVisible(DATA_TYPE_COLUMN, isColumnVisible(DATA_TYPE_COLUMN));
					// Refreshes the control so its menu reflects the visibility just changed.
					updateFromColumnModelChange(table.getColumnModel());
				}
			};
			items.add(projectInfoToggle);

			factorToggle = new ColumnControlItem("Show Factors") {
				@Override
				public void onToggle(boolean factorVisible) {
					for (String column : sampleModel.getFactorNames()) {
						setColumnVisible(column, factorVisible);
					}
					updateFromColumnModelChange(table.getColumnModel());
				}
			};
			items.add(factorToggle);
			return items;
		}

		void restoreVisibility() {
			// Project info columns are hidden for a response; otherwise the stored preference applies.
			for (String column : sampleModel.getProjectColumns()) {
				final TableColumnExt col = table.getColumnExt(column);
				if (col != null) {
					// For a response every project column is hidden; otherwise each follows its
					// stored preference, visible when none was saved.
					col.setVisible(!fromResponse && isColumnVisible(column));
				}
			}
			showProjectInfo = anyColumnVisible(sampleModel.getProjectColumns());
			updateFromColumnModelChange(table.getColumnModel());
		}

		@Override
		protected void onColumnChanged(final TableColumn column) {
			// Any visible factor or project column checks its toggle, so manual column changes
			// keep the checkboxes true.
			final boolean factorsVisible = anyColumnVisible(sampleModel.getFactorNames());
			factorToggle.setChecked(factorsVisible);

			showProjectInfo = anyColumnVisible(sampleModel.getProjectColumns());
			projectInfoToggle.setChecked(showProjectInfo);

			// Every column change is saved at once, project and Data Type columns only.
			saveColumnVisibility();
		}

		@Override
		protected List<ColumnControlButton.ColumnVisibilityAction> getColumnVisibilityActions() {
			final List<ColumnControlButton.ColumnVisibilityAction> actionList = super.getColumnVisibilityActions();

			// Leave the actions unchanged until the table has all columns
			if (actionList.size() < sampleModel.getColumnCount()) {
				return actionList;
			}

			// Factor actions are kept apart for the factor visibility popup
			final List<String> factorNames = Arrays.asList(sampleModel.getFactorNames());
			factorActions = new ArrayList<ColumnControlButton.ColumnVisibilityAction>(factorNames.size());
			final List<ColumnControlButton.ColumnVisibilityAction> visibilityActions =	new ArrayList<ColumnControlButton.ColumnVisibilityAction>(
					actionList.size() - factorNames.size());
			for (final ColumnControlButton.ColumnVisibilityAction action: actionList) {
				if (factorNames.contains(action.getName())) {
					factorActions.add(action);
				} else {
					visibilityActions.add(action);
				}
			}

			return visibilityActions;
		}

		@Override
		protected List<Action> createActions() {
			final List<Action> actions = new ArrayList<Action>(1);
			actions.add(new AbstractAction("Factor Visibility") {
			public void actionPerformed(final ActionEvent e) {

				// Does nothing until getColumnVisibilityActions has split out the factor actions,
				// or when there are none.
				if (factorActions == null || factorActions.isEmpty()) {
					return;
				}

				final List<ColumnVisibilityItem> entries = new ArrayList<ColumnVisibilityItem>(factorActions.size());
				final CheckListDialog popup = new CheckListDialog() {
					@Override
					public void close(final boolean canceled) {
						// On cancel nothing is relabelled and the factor toggle is left unchanged.
						if (!canceled) {
							for (ColumnVisibilityItem entry : entries) {
								entry.setName(getItemLabel(entry));
							}
							final boolean factorsVisible = anyColumnVisible(sampleModel.getFactorNames());
							// The toggle is checked when at least one factor column is visible
							// after the dialog.
							factorToggle.setChecked(factorsVisible);
						}

						super.close(canceled);
					}
				};
				popup.setSorted(true);
				for (final ColumnControlButton.ColumnVisibilityAction action: factorActions) {
					final ColumnVisibilityItem entry = new ColumnVisibilityItem(action);
					entries.add(entry);
					popup.addItem(entry, action.isSelected());
				}
				popup.show(columnControl, "Factor Visibility");
			}
		  });

			return actions;
		}
	}

    /**
     * False for an empty array or when no named column exists in the table.
     */
    private boolean anyColumnVisible(final String[] columnNames) {
        for (final String column : columnNames) {
            final TableColumnExt tableColumn = table.getColumnExt(column);
            if (tableColumn != null && tableColumn.isVisible()) {
                return true;
            }
        }

        return false;
    }

    private boolean isColumnVisible(final String column) {
        // Default to visible if no preference exists.
        boolean hasPrefs = false;
        // Before any preference has been persisted every column is treated as visible; afterwards
        // each column's stored boolean decides.
        if (PropertyStore.getBoolean(UiConstants.UI_SETTINGS_FILE, COLUMN_VIS_KEY + PERSISTED_KEY)) {
            hasPrefs = PropertyStore.getBoolean(UiConstants.UI_SETTINGS_FILE, COLUMN_VIS_KEY + column);
        } else {
			hasPrefs = true;
		}
        return hasPrefs;
    }

    private void saveColumnVisibility() {
        for (final String column : sampleModel.getProjectColumns()) {
            saveColumnVisibility(column);
        }
        // Data Type is stored alongside the project columns because the project toggle restores it
        // from this preference.
        saveColumnVisibility(DATA_TYPE_COLUMN);
        // Set last so isColumnVisible reads the per-column values just written.
        PropertyStore.setProperty(UiConstants.UI_SETTINGS_FILE, COLUMN_VIS_KEY + PERSISTED_KEY, "true");
    }

    private void saveColumnVisibility(final String column) {
    	final TableColumnExt tableColumn = table.getColumnExt(column);
    	// Columns missing from the table keep their previously stored value.
    	if (tableColumn != null) {
        	PropertyStore.setProperty(UiConstants.UI_SETTINGS_FILE, COLUMN_VIS_KEY + column,
        			Boolean.toString(tableColumn.isVisible()));
    	}
    }
    
    private void setColumnVisible(final String columnName, final boolean visible) {
    	final TableColumnExt column = table.getColumnExt(columnName);
    	// Unknown column names are ignored, so toggles work when the model lacks some columns.
    	if (column != null) {
			column.setVisible(visible);
    	}
    }

	private void showInWindow(final String title, final WatermarkDialog diag) {
		diag.setTitle(title);
		diag.getContentPane().add(this);
		diag.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		diag.setSize(DialogUtils.getClampedDialogSize(0.8, 0.45));
		diag.setLocation(DialogUtils.getCenteredLocation(diag));
		// The dialog is modal, so setVisible blocks the caller until it closes.
		diag.setModal(true);
		diag.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				onClose();
			}
		});
		diag.setVisible(true);
	}

	public void showInDialog(final String title, final Dialog owner) {
		// Both entry points wrap the panel in a new watermark dialog, so download and email can
		// cast the ancestor to a dialog.
		showInWindow(title, new WatermarkDialog(owner));
	}

	public void showInFrame(final String title, final JFrame owner) {
		showInWindow(title, new WatermarkDialog(owner));
	}
}
