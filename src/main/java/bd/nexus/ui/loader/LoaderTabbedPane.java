/*
 * Hosts the loader's main tabs and rebuilds them when the project, the samples or the login
 * changes. Opening a project builds the Data Set tab, then the Comparisons, External Data and
 * Nexus DB tabs where the license allows them. A change to the samples rebuilds the results tabs
 * through the subclass's createResultsView, and arrangeTabs puts them after the data tabs and
 * before the DB tab. Frames opened from the tabs are tracked in openFrames, and resetTabs disposes
 * of them. closeAll and loadProject run resetTabs on the event thread before asking ProjectManager
 * to close or open a project.
 */
package bd.nexus.ui.loader;

import app.client.LoginManager;
import app.framework.ProductInfo;
import app.framework.license.LicenseManager2;
import app.bratetix.ui.MainViewPanel;
import app.nexus.ProjectManager;
import app.nexus.SampleService;
import nexus.data.Project;
import nexus.externaldata.ExternalDataPanel;
import app.nexus.ui.GenomeTabPanel;
import app.nexus.ui.LabelConstants;
import app.nexus.ui.ResultsViewController;
import bd.nexus.ui.comparison.ComparisonListPanel;
import nexus.ui.db.ProjectsPanel;
import nexus.ui.options.OptionsManager;
import app.nexus.ui.sampledrilldown.SampleDrillDownManager;
import app.ui.ApplicationUi;
import app.ui.InputField;
import app.ui.ProgressHandler;
import bd.ui.UiInvoker;
import app.util.ProblemLog;
import app.util.PropertyStore;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class LoaderTabbedPane extends JTabbedPane {
    private static final String DATA_SET_TAB = "Data Set";
    private static final String COMPARISONS_TAB = "Comparisons";
    private static final String PROFILES_TAB = "Profiles";
    private static final String EXTERNAL_DATA_TAB = "External Data";
    private static final String NEXUS_DB_TAB = "Nexus DB";
    private static final String RESULTS_TAB = "Results";

    private SampleTablePanel dataSetPanel;
    private GenomeTabPanel resultsView;

    private MainViewPanel host;

    /**
     * Frames opened from the tabs, such as comparison windows. resetTabs disposes whatever is
     * still listed and clears the list.
     */
    private List<Frame> openFrames;

    /**
     * Set by every constructor call, so getInstance returns the most recently built pane, or null
     * before any pane exists.
     */
    private static LoaderTabbedPane instance;

    public LoaderTabbedPane(MainViewPanel host) {
        this.host = host;
        // Only add(Frame) is overridden. Each added frame gets a closing listener that disposes it
        // and takes it out of this list, so the list holds frames that are still open; other
        // insertion methods skip this listener.
        openFrames = new ArrayList<Frame>() {
            @Override
            public boolean add(final Frame f) {
                f.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent we) {
                        f.dispose();
                        openFrames.remove(f);
                    }
                });
                return super.add(f);
            }
        };
        // The listeners are registered before instance is assigned, so they may run while
        // getInstance still returns an earlier pane.
        initListeners();
        instance = this;
    }

    public static LoaderTabbedPane getInstance() {
        return instance;
    }

    public GenomeTabPanel getResultsView() {
        return resultsView;
    }

    ///////////////////////
    /// INIT
    ///////////////////////


    private void initListeners() {
        ChangeListener listener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent changeEvent) {
                host.showMessage();
                resetTabs();
            }
        };
        // Both project listeners are registered with ProjectManager, passing 0 and 1 as the second
        // argument. On a project change the first clears the tabs, and the second either rebuilds
        // the tabs or shows the empty view.
        ProjectManager.getInstance().addListener(listener, 0);

        ChangeListener changeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                onProjectChanged();
            }
        };
        ProjectManager.getInstance().addListener(changeListener, 1);


        // A login change rebuilds the view with only the DB tab, and only while no project is
        // open.
        LoginManager.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent changeEvent) {
                if (LoginManager.getCurrentUser() != null)
                    onLoginChanged();
            }
        });
    }

    private void onProjectChanged() {
        Project p = currentProject();
        if (p != null) {
            // Remembers the project's parent directory under "project.browse.dir" in the UI
            // settings file.
            PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, "project.browse.dir", p.getParentPath());
            OptionsManager.getInstance().resetMutationOptions();
            buildDataSetTabs();
        } else {
            // With no project, the host shows its empty view in place of this pane.
            host.showEmptyView();
        }
    }

    private void onLoginChanged() {
        if (LoginManager.getCurrentUser() == null)
            return;
        // rebuild with the Db tab only while no project is open and the tab is missing
        if (Project.getCurrent() == null && indexOfTab(NEXUS_DB_TAB) == -1) {
            removeAll();
            addNexusDbTab();
            host.setContent(this);
        }
    }

    private void buildDataSetTabs() {
        // The Data Set panel shares openFrames, so any frames it opens are disposed of by
        // resetTabs.
        dataSetPanel = new SampleTablePanel(openFrames);
        addTab(DATA_SET_TAB, dataSetPanel);
        // Every sample change first drops the Results tab. The listener that listenForResults adds
        // at 0 then rebuilds the results when samples are flagged.
        ProjectManager.getInstance().getSampleService().addListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                removeResultsTab();
            }
        }, 1);
        Project p = ProjectManager.getInstance().getProject();
        // The title becomes "<product> - <project display name>". resetTabs restores the bare
        // product name, and its frame sweep relies on the product-name prefix to spare this frame.
        ApplicationUi.getInstance().getFrame().setTitle(ProductInfo.getProductNameStatic()
                + " - " + p.getDisplayName());
        addComparisonsTab(dataSetPanel);
        addExternalDataTab();
        // Data Set is selected before the DB tab is appended, so the DB tab ends up last.
        setSelectedIndex(indexOfTab(DATA_SET_TAB));
        addNexusDbTab();
        host.setContent(this);
        listenForResults();
    }

    private void listenForResults() {
        ChangeListener l = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                refreshResults();
            }
        };
        ProjectManager.getInstance().getSampleService().addListener(l, 0);
    }

    /**
     * Subclasses build the results view. If they return a JTabbedPane, its tabs are moved one by
     * one into this pane; any other component becomes a single "Results" tab.
     */
    protected abstract JComponent createResultsView(ResultsViewController rvc, ProjectSampleTableModel stm,
                                                    Set<String> visibleColumnsKeys);

    private void refreshResults() {
        // Returns early when no samples are flagged, which leaves the current tabs as they are,
        // including any Results tab already removed.
        ProblemLog.getInstance().setEnabled(true);
        SampleService sampleService = ProjectManager.getInstance().getSampleService();
        if (sampleService.getSampleModel().getFlaggedSamples().isEmpty())
            return;

        JComponent results = createResultsView(sampleService.getResultsController(),
                sampleService.getSampleModel(), dataSetPanel.getVisibleColumnNames());
        arrangeTabs(results);
    }

    /////////////////////
    ///// Tabs
    /////////////////////

    private void resetTabs() {
        // Saves the table's column state in the current project's directory before the tabs are
        // removed.
        if (dataSetPanel != null && dataSetPanel.getTable() != null) {
            dataSetPanel.getTable().saveState(Project.getCurrent().getDirectory());
        }
        // Closes the drill-down views and clears all tabs before the frames are disposed.
        SampleDrillDownManager.getInstance().closeAll();
        removeAll();
        ApplicationUi.getInstance().getFrame().setTitle(ProductInfo.getProductNameStatic());
        if (openFrames != null && !openFrames.isEmpty()) {
            for (Frame f : openFrames) {
                if (f != null) f.dispose();
            }
            openFrames.clear();
        }

        // Disposes of every application frame whose title is non-empty and does not start with the
        // product name. For example, "<product> - MyProject" is kept, while a frame titled "Sample
        // 3" is disposed.
        for (Frame f :  Frame.getFrames()) {
            if (f.getTitle() != null && !"".equals(f.getTitle()) &&  !f.getTitle().startsWith(ProductInfo.getProductNameStatic()))
                f.dispose();
        }

        // Clearing the panel stops a later reset from saving the table state of a project that is
        // already closed.
        dataSetPanel = null;
    }

    private Project currentProject() {
        return ProjectManager.getInstance().getProject();
    }

    /**
     * Rebuilds the tabs in a fixed order: Data Set, Comparisons, Profiles, External Data, the
     * results, then Nexus DB. Tabs not captured here, such as an older Results tab, are dropped.
     * The Data Set tab must exist, because getComponentAt(-1) throws.
     */
    private void arrangeTabs(JComponent resultsComponent) {
        Component data = getComponentAt(indexOfTab(DATA_SET_TAB));
        Component comp = null;
        int compIndex = indexOfTab(COMPARISONS_TAB);
        if (compIndex != -1)
            comp = getComponentAt(compIndex);
        Component profiles = null;
        int profilesIndex = indexOfTab(PROFILES_TAB);
        if (profilesIndex != -1)
            profiles = getComponentAt(profilesIndex);

        int extDataIndex = indexOfTab(EXTERNAL_DATA_TAB);
        Component extData = null;
        if (extDataIndex != -1)
            extData = getComponentAt(extDataIndex);

        int nexusDbIndex = indexOfTab(NEXUS_DB_TAB);
        Component nexusDbComp = null;
        if (nexusDbIndex != -1)
            nexusDbComp = getComponentAt(nexusDbIndex);

        removeAll();
        addTab(DATA_SET_TAB, data);
        if (comp != null)
            addTab(COMPARISONS_TAB, comp);
        if (profiles != null)
            addTab(PROFILES_TAB, profiles);
        if (extData != null)
            addTab(EXTERNAL_DATA_TAB, extData);

        if (resultsComponent instanceof JTabbedPane) {
            JTabbedPane resultsPane = (JTabbedPane) resultsComponent;
            int tabCount = resultsPane.getTabCount();
            for (int i = 0; i < tabCount; i++) {
                // Index 0 is read every time because adding a component to this pane removes it
                // from resultsPane, which moves the next tab to the front. tabCount is captured
                // before the loop for the same reason. With three result tabs, each pass moves the
                // current first tab.
                addTab(resultsPane.getTitleAt(0), resultsPane.getComponentAt(0));
            }
        } else {
            addTab(RESULTS_TAB, resultsComponent);
            // resultsView is only updated for a single GenomeTabPanel. When the results come as
            // tabs, it keeps its earlier value.
            if (resultsComponent instanceof GenomeTabPanel)
                resultsView = (GenomeTabPanel) resultsComponent;
        }
        if (nexusDbComp != null)
            addTab(NEXUS_DB_TAB, nexusDbComp);
        // Selects the last results tab: the count minus 2 when the DB tab trails, otherwise minus
        // 1. For example, Data Set, Comparisons, Results and Nexus DB give 4 - 2 = index 2.
        setSelectedIndex(getComponentCount() - (nexusDbComp != null? 2 : 1));
    }

    /**
     * Only a tab titled "Results" is removed, so tabs moved in from a tabbed results view stay.
     */
    private void removeResultsTab() {
        int resIndex = indexOfTab(RESULTS_TAB);
        if (resIndex >= 0)
            remove(resIndex);

        int dataSetIndex = indexOfTab(DATA_SET_TAB);
        // Data Set is always added first, so index 0 selects it.
        if (dataSetIndex >=0)
            setSelectedIndex(0);
    }

    private void addComparisonsTab(SampleTablePanel dataSet) {
        // Each optional tab is added only when the license allows it.
        if (!LicenseManager2.isStatisticalComparisonEnabled()) {
            return;
        }

        ComparisonListPanel comparisons =
                new ComparisonListPanel(currentProject(), dataSet.getModel(), openFrames);
        addTab(COMPARISONS_TAB, comparisons);
    }

    private void addExternalDataTab() {
        if (!LicenseManager2.isExternalDataEnabled()) {
            return;
        }
        ExternalDataPanel extDataPanel = new ExternalDataPanel(currentProject().getExternalDataHandler());
        addTab(EXTERNAL_DATA_TAB, extDataPanel);
    }

    private void addNexusDbTab() {
        if (LicenseManager2.isDbEnabled()) {
            addTab(NEXUS_DB_TAB, ProjectsPanel.createTab());
        }
    }

    /**
     * Closes the open project, as on exit: the tabs and result windows are cleared on the event
     * thread (the Data Set table's column state is saved first), then the project is closed.
     */
    public void closeAll(final ProgressHandler progress) {
        // invokeAndWait blocks until the tabs are reset on the event thread, so closeProject runs
        // on the calling thread after the table state has been saved.
        UiInvoker.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                resetTabs();
            }
        });
        ProjectManager.getInstance().closeProject(progress);
    }

    public void loadProject(java.io.File directory, final ProgressHandler progress)
            throws app.util.UserInputException {
        UiInvoker.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                resetTabs();
            }
        });
        // A UserInputException from openProject reaches the caller after the tabs have already
        // been cleared.
        ProjectManager.getInstance().openProject(directory, progress);
    }
}
