/*
 * Shows one sample in a vertical split: the file table from SampleTable on top and a SamplePanel
 * of sample attributes below, under a button bar. Writers get Add Replicate, View, Reset and Add
 * Factor, while readers, per SoloFrame.isReader, get View only. View runs the sample through
 * TaskLauncher, then loadSample builds the drilldown data in a BackgroundTask and hands its tabs
 * to SamplesTabPane. Table model changes, resets and reloads clear the extra tabs and refresh or
 * rebuild the lower panel, which is swapped into the split pane on each rebuild.
 */
package app.nexus.solo;

import app.nexus.TaskLauncher;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.data.SampleData;
import nexus.ui.options.FilterOptions;
import nexus.ui.options.OptionsManager;
import app.nexus.ui.sampledrilldown.DrilldownDataLoader;
import app.nexus.ui.sampledrilldown.SampleDrillDownTabs;
import app.nexus.ui.sampledrilldown.SampleDrillDownTableModel;
import app.ui.ApplicationUi;
import app.ui.BackgroundTask;
import app.ui.ButtonBar;
import app.ui.ProgressHandler;
import app.ui.table.ColumnSpec;
import app.util.AppException;
import app.util.Pair;
import app.util.ProblemLog;
import app.util.LoadException;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;

public class SampleSetPanel extends JPanel {
    private Project project;
    private Sample dataSet;
    private JXTable table;
    private SamplePanel factorPanel;
    private boolean layoutDone;
    private SampleTable sampleTable;
    /**
     * Tabs built by the most recent loadSample; each load replaces them.
     */
    SampleDrillDownTabs drilldown;
    private JSplitPane splitPane;

    public SampleSetPanel(Project p, boolean isWriter) {
        // The project's own sample is the one whose name equals the project name.
        this(p, p.getSampleByName(p.getName()), isWriter);
    }

    public SampleSetPanel(Project p, Sample dataSet, boolean isWriter) {
        this.project = p;
        this.dataSet = dataSet;
        buildUi(isWriter);
    }

    private void buildUi(boolean isWriter) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JButton addReplicateButton = new JButton(new AbstractAction("Add Replicate") {

            @Override
            public void actionPerformed(ActionEvent e) {
                addReplicate();
            }

        });

        // Visibility follows isWriter, but whether the button is placed at all depends on
        // SoloFrame.isReader below.
        addReplicateButton.setVisible(isWriter);

        JButton viewButton = new JButton(new AbstractAction("View") {

            @Override
            public void actionPerformed(ActionEvent e) {
                viewSample();
            }

        });

        JButton resetButton = new JButton(new AbstractAction("Reset") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Confirmation is asked only when the sample has unsaved changes.
                if(dataSet.hasChanges()) {
                    if(!ApplicationUi.getInstance().confirm("Confirm", "Are you sure you want to reset?")) {
                        return;
                    }
                }
                resetSample();
            }

        });

        JButton addFactorButton = new JButton(new AbstractAction("Add Factor") {

            @Override
            public void actionPerformed(ActionEvent e) {
                addFactor();
            }

        });

        if(!SoloFrame.isReader) {
            add(ButtonBar.create(new JButton[]{addReplicateButton, viewButton, resetButton, addFactorButton}, false, 5));
        }
        else {
            add(ButtonBar.create(new JButton[]{viewButton}, false, 5));
        }
        add(Box.createVerticalStrut(5));
        Box box = Box.createHorizontalBox();
        splitPane = new JSplitPane();
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane.setDividerSize(3);
        // createSampleTable sets the table field, so it has to run before the height below reads
        // it.
        JScrollPane sp = createSampleTable();
        // The top pane is sized to the rows plus two row heights; with 16-pixel rows and 3 rows
        // that is 80 pixels, used as both preferred and minimum height.
        int height = (table.getRowHeight())*(table.getRowCount() + 2);
        sp.setPreferredSize(new Dimension(100, height));
        sp.setMinimumSize(new Dimension(100, height));
        splitPane.setTopComponent(sp);
        // The first factor panel gets no filter options; rebuildFactorPanel later passes the
        // mutation options.
        factorPanel = new SamplePanel(ApplicationUi.getInstance().getFrame(), dataSet, !SoloFrame.isReader, null);
        splitPane.setBottomComponent(new JScrollPane(factorPanel));
        box.add(splitPane);
        add(box);
    }

    @Override
    public void doLayout() {
        // Column sizing is retried on each layout pass until resizeColumns succeeds and sets
        // layoutDone.
        if (!layoutDone) {
            resizeColumns();
        }
        super.doLayout();
    }

    public void reload() {
        loadSample(dataSet);
    }

    private void resizeColumns() {
        // the table has no width yet, so retry after the pending layout
        int tabwidth = table.getParent().getWidth();
        if (tabwidth == 0) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    doLayout();
                }

            });
            return;
        }

        // automatic sizing of table columns
        if (table.getColumnModel().getTotalColumnWidth() <= tabwidth) {
            // The first and last columns get 8% of the width as minimum, 12% as maximum and 10% as
            // preferred, so a 1000-pixel parent gives 80, 120 and 100. If the columns already
            // exceed the parent width, layoutDone stays false and the next layout tries again.
            int WidthName = (int)(tabwidth * 0.10);
            int WidthType = (int)(tabwidth * 0.12);
            int WidthDescription = (int)(tabwidth * 0.08);

            int[] cols = new int[] {0, table.getColumnCount() - 1};

            TableColumnExt column = null;
            for (int x = 0; x < cols.length; x++) {
                column = table.getColumnExt(cols[x]);
                column.setMinWidth(WidthDescription);
                column.setMaxWidth(WidthType);
                column.setPreferredWidth(WidthName);
            }

            layoutDone = true;
        }
    }

    private JScrollPane createSampleTable() {
        sampleTable = new SampleTable(dataSet, !SoloFrame.isReader);
        // Any change in the table model removes the extra tabs of SamplesTabPane and refreshes the
        // factor panel values.
        sampleTable.addTableListener(new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {
                SamplesTabPane.getInstance().removeExtraTabs();
                refreshTable();
            }
        });

        table = sampleTable.getTable();
        return sampleTable.getScrollPane();
    }

    private void viewSample() {
        List<Sample> selectedSamples = new ArrayList<Sample>();
        selectedSamples.add(dataSet);
        // The callback re-enables the problem log and then schedules loadSample on the event
        // dispatch thread through invokeLater.
        TaskLauncher.runOnSamples(selectedSamples, new Runnable() {

            @Override
            public void run() {
                ProblemLog.getInstance().setEnabled(true);
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        loadSample(dataSet);
                    }
                });
            }

        });
    }

    /**
     * The parameter shadows the dataSet field; reload passes the field itself.
     */
    public void loadSample(final Sample dataSet) {

        BackgroundTask task = new BackgroundTask() {

            @Override
            public SampleData doWork(ProgressHandler progressHandler) {
                DrilldownDataLoader loader = new DrilldownDataLoader();
                try {
                    SampleData sampleData = loader.load(project.getOrganism(), dataSet);
                    // A drilldown table model is built only when the loaded data has forIndices;
                    // it is bound to the "show-" column settings, refreshed, released and attached
                    // to the data before return.
                    if(sampleData.forIndices != null) {
                        SampleDrillDownTableModel ddTblModel = new SampleDrillDownTableModel(sampleData);
                        ddTblModel.bind(new ColumnSpec("show-", Project.getCurrent().getSettings().getGeneralProperties()));
                        ddTblModel.refresh();
                        ddTblModel.release();
                        sampleData.setDrillDown(ddTblModel);
                    }
                    return sampleData;
                }
                catch (IOException e) {
                    // IOException is rethrown unchecked as AppException.
                    throw new AppException(e);
                }
            }

            @Override
            public void onFinished(boolean cancelled) {
                // The result is read whatever the cancelled flag says.
                SampleData data = (SampleData) getResult();
                drilldown = new SampleDrillDownTabs(ApplicationUi.getInstance().getFrame(), data, false, null, Double.NaN, Double.NaN) {

                    @Override
                    protected void selectChromosomeTab() {
                        SamplesTabPane.getInstance().selectTab("Chromosome");
                    }

                    @Override
                    public void loadAt(boolean preselect, String chromosome, double start, double end) throws IOException, LoadException {
                        // The selected tab is remembered by title and reselected after the reload,
                        // its index being looked up again once the factor panel and tabs have been
                        // rebuilt.
                        int currentTabIndex = SamplesTabPane.getInstance().getSelectedIndex();
                        String currentTabName = null;
                        if(currentTabIndex != -1) {
                            currentTabName = SamplesTabPane.getInstance().getTitleAt(currentTabIndex);
                        }
                        super.loadAt(preselect, chromosome, start, end);
                        rebuildFactorPanel();
                        replaceSampleInfo(this);

                        if(currentTabName != null) {
                            SamplesTabPane.getInstance().setSelectedIndex(SamplesTabPane.getInstance().indexOfTab(currentTabName));
                        }
                    }
                };

                // The first load does the same refresh, rebuild and tab hand-off that loadAt
                // repeats on each later reload.
                refreshTable();
                rebuildFactorPanel();
                replaceSampleInfo(drilldown);
            }

        };

        task.execute(true);
    }

    private void replaceSampleInfo(SampleDrillDownTabs chrMapPanel) {
        JTabbedPane displayTabpane = chrMapPanel.getTabbedPane();
        // The drilldown's own Sample Info tab is dropped, if present, before its remaining tabs go
        // to SamplesTabPane.
        int index = displayTabpane.indexOfTab("Sample Info");
        if(index >= 0) {
            displayTabpane.remove(index);
        }
        SamplesTabPane.getInstance().restoreTabs(displayTabpane);

    }

    private void addFactor() {
        AddFactorDialog d = new AddFactorDialog(ApplicationUi.getInstance().getFrame());
        Pair<String, String> factor = d.getResult();
        // A null result means the dialog gave no factor, and nothing is changed.
        if(factor == null) {
            return;
        }
        // The attribute is saved to the descriptor before its row is added, and validate lays out
        // the new row.
        dataSet.putAttribute(factor.first, factor.second);
        dataSet.writeDescriptor("Add Factor");
        factorPanel.addSettingRow(factor.first, factor.second);
        factorPanel.validate();

    }

    private void resetSample() {
        // After the sample is reset, the extra tabs are removed and the factor panel is refreshed
        // and rebuilt from the reset sample.
        dataSet.reset();
        SamplesTabPane.getInstance().removeExtraTabs();
        refreshTable();
        rebuildFactorPanel();
    }

    private void refreshTable() {
        factorPanel.refreshValues();
    }

    public void rebuildFactorPanel() {
        FilterOptions options = OptionsManager.getInstance().getMutationOptions();
        // Each rebuild makes a new SamplePanel with the mutation filter options and swaps it into
        // the split pane; factorPanel then points at the new one, which refreshTable and addFactor
        // use.
        factorPanel = new SamplePanel(ApplicationUi.getInstance().getFrame(), dataSet, !SoloFrame.isReader, options);
        splitPane.setBottomComponent(new JScrollPane(factorPanel));

    }

    private void addReplicate() {
        // execute runs the action SampleTable chose for its model; the divider then moves to fit
        // the new row count with the same rows-plus-two formula as buildUi.
        sampleTable.execute();
        refreshTable();
        int height = (table.getRowHeight())*(table.getRowCount() + 2);
        splitPane.setDividerLocation(height);
    }

    public void flush() {
        // Saves the project's settings state; does nothing without a project.
        if (project != null) {
            project.getSettings().saveState();
        }
    }

}
