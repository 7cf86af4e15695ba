/*
 * Shows the genome results plot and adds Table, Export BGR, Enrichments and Cluster actions to its
 * menu bar, depending on product code and licence checks. Factor and aggregate menus, the factor
 * panel and the plot viewport are kept in the OptionsManager singleton, so they can be shared
 * between panels. onFilterToggled stores the current model bounds and, only when its dialog is
 * accepted, sets featureEnabled before re-running the analysis; a panel constructed while that
 * flag is set pans to the stored bounds and then clears the flag. The table, enrichment and
 * clustering actions each do their heavy work in a BackgroundTask and build their windows or save
 * results in the finish callback.
 */
package bd.nexus.ui;

import genome.valregs.GenomicRange;
import genome.valregs.RegionMap;
import app.framework.ProductInfo;
import app.nexus.ui.ResultsGenomeViewPanel;
import app.nexus.ui.ResultTableModel;
import app.nexus.ui.ResultsViewController;
import app.nexus.ui.SampleTableModel;
import app.nexus.ui.BedGraphExporter;
import app.bratetix.ui.TwoFieldInputDialog;
import app.nexus.TaskLauncher;
import bd.nexus.cluster.ClusterAlgorithm;
import bd.nexus.cluster.ClusteringRegistry;
import nexus.data.ExperimentFactor;
import nexus.data.Sample;
import nexus.data.SampleResults;
import bd.nexus.ui.loader.ProjectSampleTableModel;
import nexus.ui.options.FilterOptions;
import nexus.ui.options.FilterOptionsDialog;
import nexus.ui.options.OptionsManager;
import app.ui.ApplicationUi;
import app.ui.BackgroundTask;
import app.ui.UiException;
import app.ui.PagedMenu;
import app.ui.ButtonBar;
import app.ui.ProgressHandler;
import app.ui.table.ArrayCellRenderer;
import app.ui.table.OptionsPanel;
import app.ui.table.FilteredTableModel;
import app.ui.table.ColumnSpec;
import app.ui.table.TableCellSupport;
import app.ui.table.SortableTableModel;
import app.ui.table.TableExporter;
import app.ui.FileDialogs;
import app.util.Pair;
import app.util.PropertyStore;
import app.bratetix.ui.UiConstants;
import app.util.WrappedException;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.w3c.dom.Node;

public class GenomeActionsPanel extends ResultsGenomeViewPanel {

    /**
     * Project sample table whose data set names the view label and which receives the new factor
     * column after clustering results are saved.
     */
    private ProjectSampleTableModel sampleModel;
    private AbstractAction enrichmentAction;
    /**
     * The single open enrichment window, or null when none is open; showEnrichments reuses it, and
     * both closing paths reset it to null so the next click runs a fresh analysis.
     */
    private JFrame enrichmentFrame;

    public GenomeActionsPanel(ResultsViewController controller, ProjectSampleTableModel sampleModel) {
        super(controller);
        this.sampleModel = sampleModel;

        // The toolbar button built from the controller's state holder becomes the only entry under
        // key 4 of the inherited buttonsByCode map.
        JButton button = createToolbarButton(resultsController.getStateHolder());
        buttonsByCode.put(4, Collections.singletonList(button));

        initialize();

        // Restore the viewport saved by onFilterToggled, e.g. stored bounds with x from 1000 to
        // 5000 give panX(1000, 5000). The flag is cleared whether or not bounds were applied, so
        // only the first panel built after an accepted filter change restores the view.
        if (OptionsManager.getInstance().featureEnabled &&
                OptionsManager.getInstance().windowBounds != null) {
            java.awt.geom.Rectangle2D bounds = OptionsManager.getInstance().windowBounds;
            plot.getRange().panX(bounds.getMinX(), bounds.getMaxX());
            plot.getRange().panY(bounds.getMinY(), bounds.getMaxY());
        }
        OptionsManager.getInstance().featureEnabled = false;

        setCurrentLabel(sampleModel.getDataSet().getName() + " Genome");
    }

    /**
     * The create methods hand back whatever the populate overrides below last stored in the
     * singleton, so one menu object is reused by every panel instead of being rebuilt.
     */
    @Override
    protected JMenu createFactorMenu() {
        return OptionsManager.getInstance().factorMenu;
    }

    @Override
    protected JMenu createAggregateMenu() {
        return OptionsManager.getInstance().aggregateMenu;
    }

    @Override
    protected PagedMenu createFactorPanel() {
        return OptionsManager.getInstance().factorPanel;
    }

    /**
     * Stores the supplied menu in the singleton rather than filling it, so the following
     * createFactorMenu call returns it.
     */
    @Override
    protected void populateSampleMenu(JMenu menu) {
        OptionsManager.getInstance().factorMenu = menu;
    }

    @Override
    protected void populateAggregateMenu(JMenu menu) {
        OptionsManager.getInstance().aggregateMenu = menu;
    }

    @Override
    protected void populateFactorPanel(PagedMenu panel) {
        OptionsManager.getInstance().factorPanel = panel;
    }

    /**
     * Dragging across the plot picks a genomic span. On the two sequence-variant tracks it opens a
     * selection popup with the drag's y range; on any other track it sorts on that span, passing
     * null as the last argument.
     */
    @Override
    protected PositionHandler createPositionHandler() {
        return new NoOpPositionHandler() {
            @Override
            public void onDrag(double start, double end, GenomicRange chr, int y1, int y2) {
                if ("Seq. Variant Regions".equals(plot.getCurrentName()) ||
                        "Seq. Variant Entire Gene".equals(plot.getCurrentName())) {
                    showSelectionPopup(plot.getCurrentName(), start, end, chr, y1, y2);
                } else {
                    runSortTask(start, end, chr, null);
                }
            }
        };
    }

    /**
     * Runs on the background thread. Returns null when the controller returns no bundle. Each
     * model with rows is bound to a ColumnSpec read from the project's general properties, then
     * refreshed and released. The prefixes "show-" and "show-mutation-" give the two tables
     * separate keys in the same property set. Null or empty models are returned unbound.
     */
    private SampleResults.DetailsBundle createTableResults(ProgressHandler progress) {
        SampleResults.DetailsBundle result = resultsController.loadSeries(progress, true);
        if (result == null) {
            return null;
        }

        SampleTableModel copyNumber = result.samples;
        ResultTableModel variation = result.results;

        if (copyNumber != null && copyNumber.getRowCount() > 0) {
            copyNumber.bind(new ColumnSpec("show-",
                    nexus.data.Project.getCurrent().getSettings().getGeneralProperties()));
            copyNumber.refresh();
            copyNumber.release();
        }

        if (variation != null && variation.getRowCount() > 0) {
            variation.bind(new ColumnSpec("show-mutation-",
                    nexus.data.Project.getCurrent().getSettings().getGeneralProperties()));
            variation.refresh();
            variation.release();
        }

        return result;
    }

    /**
     * A null bundle shows nothing, and a bundle whose two models both lack rows only shows a
     * message. Otherwise the TableDialog constructor lays out the dialog and schedules its own
     * display, so the new instance needs no further call.
     */
    void showTableDialog(SampleResults.DetailsBundle result) {
        if (result == null) {
            return;
        }

        boolean hasSample = result.samples != null && result.samples.getRowCount() > 0;
        boolean hasResult = result.results != null && result.results.getRowCount() > 0;

        if (!hasSample && !hasResult) {
            JOptionPane.showConfirmDialog(this, "no data available");
            return;
        }

        Window ancestor = (Window)getTopLevelAncestor();
        new GenomeActionsPanel.TableDialog(ancestor, result);
    }

    /**
     * The bar always starts with Table. Export BGR is added unless the product code is NR,
     * Enrichments only when enrichment is licensed and the product code is not NM, and Cluster
     * only when clustering is licensed.
     */
    @Override
    protected void initialize() {
        super.initialize();
        enrichmentAction = new AbstractAction("Enrichments") {
            @Override
            public void actionPerformed(ActionEvent event) {
                showEnrichments();
            }
        };

        AbstractAction clusterAction = new AbstractAction("Cluster") {
            @Override
            public void actionPerformed(ActionEvent event) {
                clusterSamples();
            }
        };

        AbstractAction tableAction = new AbstractAction("Table") {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Loading and column binding run off the event thread; the dialog is opened in
                // onFinished only when the task was not cancelled.
                BackgroundTask<SampleResults.DetailsBundle, Object> task = new BackgroundTask<SampleResults.DetailsBundle, Object>() {
                    @Override
                    public SampleResults.DetailsBundle doWork(ProgressHandler progress) {
                        return createTableResults(progress);
                    }

                    @Override
                    public void onFinished(boolean cancelled) {
                        if (!cancelled) {
                            showTableDialog(getResult());
                        }
                    }
                };
                task.start(true);
            }
        };

        AbstractAction exportAction = new AbstractAction("Export BGR") {
            @Override
            public void actionPerformed(ActionEvent event) {
                BedGraphExporter object =
                        new BedGraphExporter(GenomeActionsPanel.this);
                // On the "Allelic Ratio" track the imbalance and LOH/total-loss maps are exported;
                // on every other track the gain and loss maps are exported. Note that the second
                // map is passed before the first, together with the sample count.
                RegionMap<Integer> seq = "Allelic Ratio".equals(plot.getCurrentName()) ?
                        resultsController.getRenderSettings().imbalance : resultsController.getRenderSettings().gains;
                RegionMap<Integer> log2 = "Allelic Ratio".equals(plot.getCurrentName()) ?
                        resultsController.getRenderSettings().lohOrTotalLoss : resultsController.getRenderSettings().losses;
                object.exportTracks(resultsController.getRenderSettings().sampleCount, log2, seq);
            }
        };

        java.util.List<AbstractAction> list = new ArrayList<AbstractAction>();
        list.add(tableAction);
        if (!app.nexus.NexusProduct.isProductCode("NR")) {
            list.add(exportAction);
        }
        if (app.framework.license.LicenseManager2.isEnrichmentEnabled()
                && !"NM".equals(ProductInfo.getProductCodeStatic())) {
            list.add(enrichmentAction);
        }
        if (app.framework.license.LicenseManager2.isClusteringEnabled()) {
            list.add(clusterAction);
        }

        menuBar.add(Box.createHorizontalStrut(5));
        menuBar.add(ButtonBar.createActionBar(list.toArray(new AbstractAction[]{}),
                    false, 3));
    }

    @Override
    protected void onFilterToggled() {
        // The filter copy is taken before the dialog opens, so analyzeWithOptions gets the settings as
        // they stood at that point.
        FilterOptions filters = OptionsManager.getInstance().getMutationOptions().copyFilters();
        // The viewport is saved before the dialog opens, so a panel built after the re-analysis
        // can pan back to it.
        OptionsManager.getInstance().windowBounds = plot.getRange().getModelBounds();
        FilterOptionsDialog dialog = new FilterOptionsDialog((JFrame)getTopLevelAncestor(),
                resultsController.getDataSource());
        if (dialog.showDialog()) {
            // dialog was accepted
            OptionsManager.getInstance().featureEnabled = true;
            TaskLauncher.analyzeWithOptions(filters);
        }
    }

    /**
     * A second click while the window exists only restores it from the minimized state and raises
     * it; no new analysis is started.
     */
    private void showEnrichments() {
        if (enrichmentFrame != null) {
            enrichmentFrame.setExtendedState(Frame.NORMAL);
            enrichmentFrame.toFront();
            return;
        }
        final bd.nexus.ui.cghgsea.EnrichmentAnalysis analysis =
                new bd.nexus.ui.cghgsea.EnrichmentAnalysis(resultsController.getDataSource());
        new BackgroundTask<Object, Object>() {
            @Override
            protected Object doWork(ProgressHandler progress) {
                try {
                    // The analysis object is filled in on the background thread and then read in
                    // onFinished to build the window.
                    analysis.runAnalysis(progress);
                } catch (UiException e) {
                }
                return null;
            }

            @Override
            protected void onFinished(boolean cancelled) {
                if (!cancelled) {
                    bd.nexus.ui.cghgsea.GoEnrichmentWindow enrichmentWindow =
                            new bd.nexus.ui.cghgsea.GoEnrichmentWindow(analysis);
                    JTabbedPane pane = enrichmentWindow.getTabbedPane();
                    // The tabbed pane is wrapped in a new frame through ApplicationUi with the 0.7
                    // and 0.7 size factors. Both the window-closing listener and the Close action
                    // below reset the field.
                    enrichmentFrame =
                            ApplicationUi.getInstance().createWindow(pane, .7f, .7f);
                    enrichmentFrame.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowClosing(WindowEvent event) {
                            enrichmentFrame = null;
                        }
                    });
                    AbstractAction closeAction = new AbstractAction("Close") {
                        @Override
                        public void actionPerformed(ActionEvent event) {
                            enrichmentFrame.setVisible(false);
                            enrichmentFrame.dispose();
                            enrichmentFrame = null;
                        }
                    };
                    enrichmentWindow.setupFrame(enrichmentFrame, closeAction);
                    enrichmentFrame.setVisible(true);
                }
            }
        }.start(true);
    }

    /**
     * The provider creates the algorithm, and it runs against the results controller in the
     * background. A UiException nulls the field, so onFinished saves nothing. The returned Boolean
     * is not read; success is judged only by the field.
     */
    private void clusterSamples() {
        new BackgroundTask<Boolean, Object>() {

            private ClusterAlgorithm clusterAlgorithm;

            @Override
            public Boolean doWork(ProgressHandler progress) {
                clusterAlgorithm = app.nexus.ProviderRegistry.getProvider().createClusterAnalysis();
                try {
                    clusterAlgorithm.run(resultsController, progress);
                } catch (UiException e) {
                    clusterAlgorithm = null;
                }
                return Boolean.TRUE;
            }

            @Override
            public void onFinished(boolean cancelled) {
                if (!cancelled && clusterAlgorithm != null) {
                    // Saving is posted to the event queue because it opens a dialog and changes
                    // the project, the sample table and the views.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            saveClusterFactor(clusterAlgorithm);
                        }
                    });
                }

            }
        }.start(true);
    }

    /**
     * Saves the cluster assignments as a factor of the project.
     */
    private void saveClusterFactor(ClusterAlgorithm analysis) {
        // The map goes from sample to cluster assignment. An empty map skips the name dialog, so
        // nothing is saved; a cancelled dialog also yields null. With prefix "C" and assignment 2,
        // a sample's attribute value becomes "C2".
        Map map = analysis.getAssignments();
        Pair input =
                map.isEmpty() ? null : new ResultNameDialog().showAndGetResult();
        if (input != null) {
            String name = (String)input.first;
            String prefix = (String)input.second;
            nexus.data.Project project = nexus.data.Project.getCurrent();
            for (Sample sample : (Set<Sample>) map.keySet()) {
                sample.putAttribute(name, prefix + map.get(sample));
                // Each sample's descriptor is written inside the loop, right after its attribute
                // changes, and the value is also registered with the project factor.
                sample.writeDescriptor("Save Clustering Results");
                project.setFactorValue(name, prefix + map.get(sample));
            }
            // The selected clustering algorithm's XML is attached to the factor node, so the
            // factor records how it was produced before the factors are saved.
            ExperimentFactor e = project.getFactor(name);
            e.setNode(ClusteringRegistry.getInstance().getSelectedAlgorithm().toXml());
            project.saveFactors();
            // After saving, the new factor is added as a sample table column, observers are
            // notified, the views are refreshed, and the display switches to factor aggregates
            // with the new factor selected in the menu.
            sampleModel.addFactor(name);
            sampleModel.reloadColumns(false, false);
            project.notifyChanged("Factor added:" + name);
            refreshViews();
            applyDisplayMode(FACTOR_AGGREGATES_LABEL);
            selectFactorMenuItem(name);
        }
    }

    /**
     * Collects a factor name and a cluster prefix; the base class checks come first.
     */
    private class ResultNameDialog extends TwoFieldInputDialog {

        ResultNameDialog() {
            super(ApplicationUi.getInstance().getFrame(),
                    "Specify result name", "Result Name", "Cluster Prefix");
        }

        @Override
        protected boolean validateInput(String name, String prefix) {
            if (!super.validateInput(name, prefix)) {
                return false;
            }

            // For an existing factor name, answer index 0 ("Yes") accepts and overwrites the
            // values. Any other answer, including closing the alert, rejects the input so another
            // name can be entered.
            if (nexus.data.Project.getCurrent().getFactorNames().contains(name)) {
                // factor exists already
                int ans = ApplicationUi.getInstance().showOptionDialog(
                        "Factor " + name + " already exists.\nDo you want to overwrite values?", "Alert",
                        new String[]{"Yes", "No"});
                if (ans == 0) {
                    // want to replace values
                    return true;
                } else {
                    // want to choose another name
                    return false;
                }
            }
            // Reached only when the name is new.
            return true;
        }
    }

    /**
     * Application-modal dialog: a button bar on top, then either two tabs (when both models have
     * rows) or a single scroll pane, then a footer with the row count. Callers must pass at least
     * one model with rows, because otherwise the constructor returns before the footer exists and
     * the dialog is never shown.
     */
    private class TableDialog extends JDialog {

        public SampleTableModel copyNumberModel;
        public ResultTableModel variationModel;

        private JXTable copyNumberTable;
        private JXTable variationTable;

        private Box contentBox;
        private JTabbedPane tabbedPane;
        private JLabel countLabel;

        public TableDialog(Window parent, SampleResults.DetailsBundle result) {
            super(parent, "Table", Dialog.ModalityType.APPLICATION_MODAL);

            this.copyNumberModel = result.samples;
            this.variationModel = result.results;

            Container pane = getContentPane();
            contentBox = Box.createVerticalBox();
            pane.add(contentBox);

            contentBox.add(createButtonBar());

            tabbedPane = null;
            // Which layout is used decides whether tabbedPane stays null; updateCount, modifyView
            // and exportTxt all branch on that.
            if (copyNumberModel != null && variationModel != null &&
                    copyNumberModel.getRowCount() > 0 && variationModel.getRowCount() > 0) {
                copyNumberTable = createTable(copyNumberModel);
                variationTable = createTable(variationModel);

                tabbedPane = new JTabbedPane();
                tabbedPane.addTab("Copy number", null, new JScrollPane(copyNumberTable));
                tabbedPane.addTab("Seq. Variation", null, new JScrollPane(variationTable));
                // Keeps the footer count in step with the selected tab.
                tabbedPane.addChangeListener(new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent event) {
                        updateCount();
                    }
                });
                contentBox.add(tabbedPane);
            } else if (copyNumberModel != null && copyNumberModel.getRowCount() > 0) {
                copyNumberTable = createTable(copyNumberModel);
                variationTable = null;
                contentBox.add(new JScrollPane(copyNumberTable));
            } else if (variationModel != null && variationModel.getRowCount() > 0) {
                copyNumberTable = null;
                variationTable = createTable(variationModel);
                contentBox.add(new JScrollPane(variationTable));
            } else {
                return;
            }

            // add footer
            Box box = Box.createHorizontalBox();
            countLabel = new JLabel("*");
            box.add(countLabel);
            box.add(Box.createHorizontalGlue());
            // The footer is pinned to the label's height so the vertical box gives all spare
            // height to the table.
            int height = countLabel.getPreferredSize().height;
            box.setMinimumSize(new Dimension(0, height));
            box.setPreferredSize(new Dimension(Short.MAX_VALUE, height));
            box.setMaximumSize(new Dimension(Short.MAX_VALUE, height));
            contentBox.add(box);

            // styleTable skips null, which covers the table not built in the single-model layouts.
            styleTable(copyNumberTable);
            styleTable(variationTable);

            // Places the dialog 10 pixels inside the parent's corner and 20 pixels smaller, e.g. a
            // parent at (100,50) of 1200x800 gives (110,60) and 1180x780.
            Point loc = parent.getLocation();
            loc.x += 10;
            loc.y += 10;
            setLocation(loc);
            Dimension size = parent.getSize();
            size.width -= 20;
            size.height -= 20;
            setSize(size);
            // Deferred so the constructor can return: setVisible(true) on a modal dialog blocks
            // until the dialog closes.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateCount();
                    setVisible(true);
                }
            });
        }

        /**
         * Tab index 0 means copy number and any other index means variation, matching the tab
         * order above. The count is the underlying model's row count, e.g. a model with 42 rows
         * shows "# of regions: 42".
         */
        private void updateCount() {
            TableModel model = null;
            if (tabbedPane != null) {
                model = tabbedPane.getSelectedIndex() == 0 ? copyNumberModel : variationModel;
            } else if (copyNumberModel != null && copyNumberModel.getRowCount() > 0) {
                model = copyNumberModel;
            } else if (variationModel != null && variationModel.getRowCount() > 0) {
                model = variationModel;
            }

            int cnt = model != null ? model.getRowCount() : 0;
            countLabel.setText("# of regions: " + cnt);
        }

        /**
         * Wraps the model in a FilteredTableModel that hides the "Include" column, then in a
         * SortableTableModel whose header handling is attached to the table header.
         */
        private JXTable createTable(ResultTableModel d) {
            SortableTableModel header =
                    new SortableTableModel(createFilteredModel(d));
            JXTable table = new JXTable(header);
            // Sorting is off. Filtering goes through the SortableTableModel installed on the
            // header.
            table.setSortable(false);
            header.installHeader(table.getTableHeader());
            return table;
        }

        private JXTable createTable(SampleTableModel sampleTable) {
            SortableTableModel header =
                    new SortableTableModel(createFilteredModel(sampleTable));
            JXTable table = new JXTable(header);
            table.setSortable(false);
            header.installHeader(table.getTableHeader());
            return table;
        }

        private FilteredTableModel createFilteredModel(final TableModel model) {
            return new FilteredTableModel(model) {
                @Override
                protected boolean[] selectVisibleColumns(TableModel tableModel) {
                    int cols = tableModel.getColumnCount();
                    boolean[] visible = new boolean[cols];
                    for (int i = 0; i < cols; i++) {
                        visible[i] = !"Include".equals(tableModel.getColumnName(i));
                    }
                    return visible;
                }
            };
        }

        private void styleTable(JXTable table) {
            if (table == null) {
                return;
            }
            // String arrays are shown left-aligned by ArrayCellRenderer, and doubles use "%3.2f",
            // so 1.23456 renders as "1.23"; rows get alternating stripes.
            table.setDefaultRenderer(String[].class, new ArrayCellRenderer(SwingConstants.LEFT));
            table.setDefaultRenderer(Double.class, TableCellSupport.newFormattedRenderer("%3.2f"));
            table.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
        }

        /**
         * Export TXT and Modify View both act on the table that is currently showing.
         */
        protected JPanel createButtonBar() {
            JButton export = new JButton(createExportAction());
            AbstractAction modifyAction = new AbstractAction("Modify View") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    modifyView();
                }
            };
            final JButton modify = new JButton(modifyAction);
            return ButtonBar.createButtonPanel(
                    new JButton[]{export, modify}, false, 5);
        }

        /**
         * Picks the model the same way updateCount does, and returns without action when no model
         * has rows. The column editor is opened against contentBox.
         */
        private void modifyView() {
            AbstractTableModel model = null;
            if (tabbedPane != null) {
                model = tabbedPane.getSelectedIndex() == 0 ? copyNumberModel : variationModel;
            } else if (copyNumberModel != null && copyNumberModel.getRowCount() > 0) {
                model = copyNumberModel;
            } else if (variationModel != null && variationModel.getRowCount() > 0) {
                model = variationModel;
            } else {
                // no data
                return;
            }
            // Both models must implement ColumnSpec.StateModel for this cast to succeed.
            OptionsPanel.edit((ColumnSpec.StateModel)model, contentBox);
        }

        protected Action createExportAction() {
            return new AbstractAction("Export TXT") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    exportTxt();
                }
            };
        }

        private String getExportHeader() {
            return "";
        }

        /**
         * Picks the selected tab's model, or else the copy-number model when it has rows and the
         * variation model otherwise. The save dialog starts in the directory stored under
         * "export.dir" in the UI settings. That key is updated to the chosen file's folder only
         * after a successful export; cancelling leaves it unchanged.
         */
        private void exportTxt() {
            String key = "export.dir";
            AbstractTableModel model = null;
            if (tabbedPane != null) {
               model = tabbedPane.getSelectedIndex() == 0 ? copyNumberModel : variationModel;
            } else {
               model = copyNumberModel != null && copyNumberModel.getRowCount() > 0
                       ? copyNumberModel : variationModel;
            }

            try {
                // bring up save dialog
                File file = FileDialogs.chooseSaveFile(contentBox,
                        PropertyStore.getProperty(UiConstants.UI_SETTINGS_FILE, key),
                        ".txt", FileDialogs.DEFAULT_FILTER, null);
                if (file != null) {
                    TableExporter exporter = new TableExporter();
                    String header = getExportHeader();
                    if (header != null) {
                        exporter.setHeaderPrefix(header);
                    }
                    exporter.exportModel(file, model);
                    PropertyStore.setProperty(UiConstants.UI_SETTINGS_FILE, key, file.getParent());
                }
            } catch (IOException e) {
                // I/O failures reach the caller as an unchecked WrappedException carrying the
                // "Unable to save file" message.
                throw new WrappedException(e, "Unable to save file");
            }
        }
    }
}
