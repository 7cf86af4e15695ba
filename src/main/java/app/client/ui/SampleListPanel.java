/*
 * A Swing panel that lists projects from a sample search response in a sortable, striped table.
 * Select and Download buttons let the user mark rows and download the marked projects. Clicking
 * the Name cell opens a modal dialog of that project's samples in a background task. The dialog
 * re-queries the database when Ctrl is held and otherwise reuses the stored response. When a
 * genomic region is set, it also fetches the samples' calls in that range, gathers their notes
 * through SampleCallAggregator and adds a Calls tab linked to the samples table.
 */
package app.client.ui;

import app.client.DomainSession;
import app.client.ProjectDownloader;
import app.client.LoginManager;
import app.framework.ProductInfo;
import app.framework.license.LicenseManager2;
import bd.net.User;
import bd.net.cn.protocol.SampleAndProjectListResponse;
import app.ui.BackgroundTask;
import app.ui.WatermarkDialog;
import app.ui.ButtonBar;
import app.ui.ProgressHandler;
import app.ui.DialogUtils;
import app.ui.table.BaseCellRenderer;
import app.ui.table.SortableTableModel;
import app.util.Comparators;
import app.util.TooltipDelays;
import app.util.UserInputException;
import app.util.AppException;
import genome.valregs.GenomicRange;
import nexus.data.Project;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Shows the projects and samples of a sample search response.
 */
public class SampleListPanel extends JPanel {

	/**
	 * Underlying project model. tableModel wraps it for sorting, so view row numbers must go
	 * through modelIndex before reaching this model.
	 */
	private ProjectTableModel sampleModel;
	private JXTable table;
	private SortableTableModel tableModel;
    private JLabel countLabel;
    private final String projectName;
    private final GenomicRange regions;
    /**
     * Stored by setResponse and read by openSampleDialog on plain clicks, so setResponse must run
     * before such a click.
     */
    private SampleAndProjectListResponse response;
    private String caption;

	private AbstractAction selectAction = new AbstractAction("Select") {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Maps each selected view row to its model row. For example, selected view rows 0 and
			// 2 that sort to model rows 5 and 1 set selection[5] and selection[1].
			int[] selected = table.getSelectedRows();
			boolean[] selection = new boolean[table.getRowCount()];
			for (int i = 0; i < selected.length; i++) {
				selection[((SortableTableModel)table.getModel()).modelIndex(selected[i])] = true;
			}
			sampleModel.setSelection(selection);
		}

	};

	private AbstractAction downloadAction = new AbstractAction("Download") {

		@Override
		public void actionPerformed(ActionEvent e) {
			download();
		}
	};

    SampleListPanel(String projectName, GenomicRange regions, String caption) {
        this.projectName = projectName;
        this.regions = regions;
        this.caption = caption;
        initLayout();
    }

    private void initLayout() {
		// One filling column, and two rows: the button bar at its fixed preferred height, a
		// 10-pixel gap, then a growing row for the table.
		setLayout(new MigLayout("fill", "[fill]", "[pref!]10[grow, fill]"));

		ArrayList<AbstractAction> buttonList = new ArrayList<AbstractAction>(4);

		// The buttons are shown only outside the "NS" product code and only when the license
		// grants access. Otherwise the button bar is created empty.
		if (!"NS".equals(ProductInfo.getProductCodeStatic()) && LicenseManager2.isAccessAllowed()) {
			buttonList.add(selectAction);
			buttonList.add(downloadAction);
		}


		JPanel buttonPanel = ButtonBar.createButtonPanel(buttonList.toArray(new AbstractAction[0]), false, 10);
		countLabel = new JLabel(" ");

		Box box = Box.createHorizontalBox();
		box.add(buttonPanel);
		box.add(Box.createHorizontalGlue());
		box.add(countLabel);
		add(box, "growx, wrap");

		// Both actions start disabled. The listeners below enable Select while any view row is
		// selected and Download while the model reports selected projects.
		selectAction.setEnabled(false);
		downloadAction.setEnabled(false);

        // The same access flag later decides the blue-highlighted column: index 1 with access, 0
        // without.
        sampleModel = new ProjectTableModel(LicenseManager2.isAccessAllowed());
        tableModel = new SortableTableModel(sampleModel);
        tableModel.setColumnComparator(String.class, Comparators.NULLS_LAST_STRING);
        table = new JXTable(tableModel);
        table.addMouseListener(TooltipDelays.mouseAdapter);
        configureColumns();
		table.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
		table.addHighlighter(new ColorHighlighter(
				new HighlightPredicate.ColumnHighlightPredicate(LicenseManager2.isAccessAllowed()?1:0), null, Color.BLUE));
		// JXTable's own sorting is turned off. Sorting is done by the SortableTableModel through
		// the header attached on the next line.
		table.setSortable(false);
		tableModel.setTableHeader(table.getTableHeader());
		table.setColumnControlVisible(true);

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int col = table.columnAtPoint(e.getPoint());
				int row = table.rowAtPoint(e.getPoint());
				// Clicks below the last row give -1 or an out-of-range index and are ignored.
				if (row < 0 || row >= table.getRowCount()) {
					return;
				}

                    // Holding Ctrl makes the dialog fetch the project's samples from the database
                    // instead of the loaded response.
                    boolean fromDb = (e.getModifiers() & InputEvent.CTRL_MASK) != 0;
                    if(table.getColumnModel().getColumn(col).getHeaderValue().equals("Name")) {
                        openSampleDialog(fromDb, tableModel.modelIndex(row));
                    }
			}
		});

		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				selectAction.setEnabled(table.getSelectedRowCount() > 0);
			}
		});

		// The listener is on sampleModel, so it reacts both to setSelection and to the data reload
		// fired in setResponse.
		sampleModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				downloadAction.setEnabled(sampleModel.getSelectedCount() > 0);
			}
		});

        String[] hiddenCols = new String[] {"Product version",
            "Product build"};

		TableColumnExt hiddenCol = null;
        // getColumnExt yields null for a column the model does not have, so missing names are
        // skipped.
        for (String colName: hiddenCols) {
            hiddenCol =  table.getColumnExt(colName);
            if (hiddenCol != null) {
                hiddenCol.setVisible(false);
            }
        }

		add(new JScrollPane(table));
	}

	public SortableTableModel getTableModel() {
		return tableModel;
	}

	private void download() {
		// The hooks show a wait cursor and activate the watermark glass pane for the whole
		// download, and block closing only when the window is a WatermarkDialog. The cast on
		// downloadProjects needs the top-level ancestor to be a Dialog.
		new ProjectDownloader() {
			@Override
			public void beforeDownload() {
				getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				if (getTopLevelAncestor() instanceof WatermarkDialog) {
					WatermarkDialog ancestor = (WatermarkDialog) getTopLevelAncestor();
					((app.ui.DemoWatermarkPane)ancestor.getGlassPane()).activate(null);
					ancestor.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				}
			}

			@Override
			public void afterDownload() {
				// The undo step is posted to the event thread, so afterDownload may be called from
				// any thread.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());
						if (getTopLevelAncestor() instanceof WatermarkDialog) {
							WatermarkDialog ancestor = (WatermarkDialog) getTopLevelAncestor();
							((app.ui.DemoWatermarkPane)ancestor.getGlassPane()).deactivate();
							ancestor.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
						}
					}
				});
			}

		}.downloadProjects((Dialog)getTopLevelAncestor(), sampleModel.getSelectedProjects());
	}

	/**
	 * Loads the model, shows the row count, and sets a sorting status of -1 on the model index of
	 * "% Selected Samples". It fires a full data change last, so the table and the Download
	 * listener refresh.
	 */
	public void setResponse(SampleAndProjectListResponse response) {
		this.response = response;
		sampleModel.load(response);
		setCountText("Count: " + sampleModel.getRowCount());
		tableModel.setSortingStatus(table.getColumn("% Selected Samples").getModelIndex(), -1);
		sampleModel.fireTableDataChanged();
	}

	public void setCountText(String countText) {
		countLabel.setText(countText);
	}

	private void configureColumns() {
		BaseCellRenderer tableCellRenderer = new BaseCellRenderer();
		// Long Description and Keywords cells are cut to ten words. The null checks cover models
		// that lack these columns.
		tableCellRenderer.setMaxWords(10);

		TableColumn col = table.getColumnExt("Description");
		TableColumn col2 = table.getColumnExt("Keywords");

		if(col != null) {
			col.setCellRenderer(tableCellRenderer);
		}
		if(col2 != null) {
			col2.setCellRenderer(tableCellRenderer);
		}
	}


    /**
     * row is a model index. The fields of the anonymous task carry results from doWork to
     * onFinished, and projectId is read when the task is built.
     */
    private void openSampleDialog(final boolean fromDb, final int row) {
            new BackgroundTask(this, false) {
                SampleAndProjectListResponse r;
                String projectId = sampleModel.getProjectId(row);
                Map<String, double[]> calls;
                Map<String, String> firstValues;
                Map<String, String> secondValues;
                List<String> sampleIds;

                @Override
                protected Object doWork(ProgressHandler progressHandler) {
                    try {
                        String query = "projectid=" + projectId;

                        // A failed login or a missing session returns early and leaves sampleIds
                        // null, which makes onFinished skip the dialog.
                        User user = LoginManager.loginFromMainFrame();
                        if (user == null) {
                            return null;
                        }
                        DomainSession s = DomainSession.forUser(user);
                        if (s == null) {
                            return null;
                        }

                        boolean publicProject = sampleModel.isProjectPublic(row);

                        // query DB if fromDb
                        if (fromDb) {
                            // The database query filters by "projectid=<id>" within the current
                            // project's organism and passes the public flag of the clicked row.
                            r = s.queryCn(Project.getCurrent().getOrganism(), query,
                                null, publicProject);
                        } else { // use the already loaded response
                            r = SampleListPanel.this.response.forProject(projectId);
                        }

                        sampleIds = sampleModel.getSampleIds(projectId);

                        // Without a region no calls are fetched, so the dialog shows only the
                        // samples panel.
                        if (regions != null) {
                            calls = s.getCallsForSamples(
                                sampleIds, projectName, regions.getChromosomeName(),
                                regions.getStart(), regions.getEnd());
                            if (calls != null && !calls.isEmpty()) {
                                // get call notes
                                SampleCallAggregator ca = new SampleCallAggregator(calls, null, null);
                                ca.compute(s, projectName, regions.getChromosomeName());
                                firstValues = ca.firstValues;
                                secondValues = ca.secondValues;
                            }
                        }
                    } catch (IOException ioe) {
                        // doWork declares no checked exceptions, so I/O and input failures are
                        // rethrown wrapped in the unchecked AppException.
                        throw new AppException(ioe);
                    } catch (UserInputException e) {
                        throw new AppException(e);
                    }
                    return null;
                }

                @Override
                protected void onFinished(boolean canceled) {
                    if (canceled || sampleIds == null) {
                        return;
                    }
                    final SampleDownloadPanel panel = new SampleDownloadPanel(r, sampleIds, sampleModel.getProject(row), caption);
                    RegionTablePanel p = null;
                    // The Calls tab exists only when calls were found. linkModels ties it to the
                    // samples panel's table model.
                    if (calls != null && !calls.isEmpty()) {
                        p = new RegionTablePanel(projectName, regions, null, null, calls, firstValues, secondValues, true);
                        p.linkModels(panel.getTableModel());
                    }

                    // The title is built from model column 1 and the project id of the clicked
                    // row.
                    String dialogTitle =(String)sampleModel.getValueAt(row, 1) + " (" +sampleModel.getProjectId(row)+" ) Samples";
                    showDialog(dialogTitle, new WatermarkDialog((Dialog)getTopLevelAncestor()), panel, p);
                }
            }.execute(false);
    }

    private void showDialog(String title, final WatermarkDialog d,
            final SampleDownloadPanel panel,
            RegionTablePanel p) {
        d.setTitle(title);

        if (p != null) {
            JTabbedPane tabPane = new JTabbedPane();
            tabPane.addTab("DB Samples", panel);
            tabPane.addTab("Calls", p);
            Container c = d.getContentPane();
            c.add(tabPane);
        } else {
            d.getContentPane().add(panel);
        }

        d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // The size is clamped from the fractions 0.8 and 0.45 and the dialog is centered before it
        // is made modal.
        d.setSize(DialogUtils.getClampedDialogSize(0.8, 0.45));
        d.setLocation(DialogUtils.getCenteredLocation(d));
        d.setModal(true);

        d.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                // Lets the samples panel run its close handling before the dialog is disposed.
                panel.onClose();
            }
        });

        // setVisible on a modal dialog blocks until it closes. Posting it lets the caller return
        // first.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                d.setVisible(true);
            }
        });
    }

    /**
     * Affects only dialogs opened later, since the caption is read when a sample dialog is built.
     */
    void setCaption(String newCaption) {
        caption = newCaption;
    }

}
