/*
 * Builds a preferences panel for a dialog, in which a bordered row of clickable HTML labels acts
 * as a tab bar and clicking one swaps the matching sub-panel into a single content area. Which
 * labels and sub-panels exist depends on the standalone flag, the product code and license checks
 * made once in buildUI. Most sub-panels are created up front in buildUI, while the track-selection
 * panel is created on its first click once a project is open. Save and Apply decide whether to
 * persist by OR-ing the active state of every sub-panel field through isDirty, then close the
 * owning dialog.
 */
package nexus.ui.options;

import app.client.DomainSession;
import app.client.LoginManager;
import app.framework.ProductInfo;
import app.framework.license.LicenseManager2;
import bd.net.User;
import app.bratetix.ui.PlotPanel;
import bd.nexmeth.ui.MethylationOptionsPanel;
import app.nexus.NexusProduct;
import app.nexus.TaskLauncher;
import bd.nexus.cluster.ClusteringSettingsPanel;
import nexus.data.Project;
import app.nexus.ui.OptionsHelper;
import app.ui.ApplicationUi;
import app.ui.ButtonBar;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingWorker;

/**
 * The options panel: a row of tab labels above a content area.
 */
public class OptionsPanel extends JPanel {

    /**
     * Labels in the order they were added to tabBar; the click handler resets every one of them to
     * white before highlighting the clicked one.
     */
    private List<JLabel> tabLabels;
    /**
     * One shared listener attached to every tab label by addTabLabel, so it has to exist before
     * the first addTabLabel call.
     */
    private TabLabelListener tabLabelListener; // mouse listener
    private Box tabBar; // row of tab labels
    private JPanel contentPanel;
    private Box buttonBar;
    
    /**
     * Dialog hidden and disposed by closeDialog, and used as the parent of the "project must be
     * opened" message.
     */
    private JDialog owner; // owning dialog
    
    private AggregateOptionsPanel aggregateDefaults;
    private TrackSelectionPanel trackSelection;

    /**
     * Built as a MethylationOptionsPanel when the product code is "NM", otherwise as a
     * FilterOptionsPanel; shown under either the Filter Data or the Methylation Parameters tab.
     */
    private PlotPanel dataPanel; // panel depends on which product nexus is selected
    private bd.bratetix.ui.options.ImageSavingOptionsPanel commonOptions;
    private JTabbedPane analysisTabs; // holds clustering, stat analysis, etc args		
    /**
     * Each analysis sub-panel stays null unless its license check in buildUI passes; isDirty
     * counts a null panel as unchanged.
     */
    private bd.nexus.ui.comparison.ComparisonSettingsPanel comparisonPanel;
    private ClusteringSettingsPanel clusteringPanel;
    private bd.nexus.ui.cghgsea.EnrichmentOptionsPanel enrichmentPanel;
    private ExternalDataOptionsPanel externalDataPanel;
    private DisplayOptionsPanel displayPanel;
    
    /**
     * Null unless the database license is enabled; the Database Options tab is added only under
     * the same check.
     */
    private DatabaseOptionsPanel databasePanel;
    private FactorOptionsPanel factorPanel; 
    
    /**
     * Chooses between the two tab sets in buildUI, decides whether loadUserData asks for a login
     * first, and whether apply starts an analysis.
     */
    private boolean standalone;
    private SamplesFolderOptionsPanel dataFolderPanel;
    private bd.bratetix.ui.options.GeneSetSelectionPanel enrichmentSets;
    /**
     * Set only by apply, to whether any sub-panel was active at that moment; the Save action
     * leaves it untouched.
     */
    private boolean changed;


    /**
     * Creates a new instance of OptionsPanel
     */
    public OptionsPanel(JDialog dialog, boolean standalONE, boolean showApply) {			
        owner = dialog;
        standalone = standalONE;
        tabLabels = new ArrayList<JLabel>();
        // buildUI reads standalone and appends to tabLabels, so both are set before it runs.
        buildUI(showApply);
    }


    /**
     * Returns true if changes were saved
     */
    public boolean isChanged() {
        return changed;
    }

    private void buildUI(boolean showApply) {

        // Children stack top to bottom: tab bar, spacer, content area, spacer, button bar.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Created before the first addTabLabel call, because addTabLabel attaches it to each new
        // label.
        tabLabelListener = new TabLabelListener();
        tabBar = Box.createHorizontalBox();
        tabBar.setBorder(BorderFactory.createLineBorder(Color.black));
        // Each label text is also the key mouseClicked matches on to pick a panel, so a text
        // changed here must be changed there in the same way.
        addTabLabel("<html>Track<br>Selection</html>");

        // Standalone mode gets Factor, Data Folder and Filter tabs; otherwise the tabs are
        // Enrichment Sets, Aggregate Defaults, one data tab chosen by product code, and Analysis
        // Options.
        if (standalone) {
            addTabLabel("<html>Factor<br>Options</html>");
            addTabLabel("<html>Data<br>Folder</html>");
            addTabLabel("<html>Filter<br>Data</html>");
        } else {
            addTabLabel("<html>Enrichment<br>Sets</html>");
            addTabLabel("<html>Aggregate<br>Defaults</html>");
            if (NexusProduct.isProductCode("NM")) {
                addTabLabel("<html>Methylation<br>Parameters</html>");
            } else {
                addTabLabel("<html>Filter<br>Data</html>");
            }
            
            // Any one of these licenses is enough to show the Analysis Options tab; the sub-tabs
            // it holds are chosen separately further down.
            if (LicenseManager2.isDiscoveryEnabled() || 
                    LicenseManager2.isClusteringEnabled() || 
                    LicenseManager2.isEnrichmentEnabled() || 
                    LicenseManager2.isStatisticalComparisonEnabled() || 
                    LicenseManager2.isExternalDataEnabled()) {
                addTabLabel("<html>Analysis<br>Options</html>");
            }
        }	
        addTabLabel("<html>Display<br>Options</html>");

        if (LicenseManager2.isDbEnabled()) {
            addTabLabel("<html>Database <br> Options</html>");						
        }
        // Trailing glue keeps the labels packed at the left edge of the bar.
        tabBar.add(Box.createHorizontalGlue());
        add(tabBar);
        add(Box.createRigidArea(new Dimension(1, 10)));

        contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, 
                BoxLayout.Y_AXIS));
        contentPanel.setBorder(BorderFactory.createLineBorder(Color.black));
        // A blank placeholder fills the content area until the first tab click, which removes all
        // content before adding the chosen panel.
        contentPanel.add(new JPanel());
        add(contentPanel);

        // Sub-panels are built here even when their tab is absent in the current mode, and
        // hasUnsavedChanges polls each of them.
        aggregateDefaults = new AggregateOptionsPanel(
                OptionsManager.getInstance().getGeneralOptions());
        if (ProductInfo.isProductCode("NM")) {
            dataPanel = new MethylationOptionsPanel();
            // onLoad is called right after construction in both branches, before the panel is ever
            // shown.
            dataPanel.onLoad();
        } else {
            dataPanel = new FilterOptionsPanel();
            dataPanel.onLoad();
        }

        commonOptions = new bd.bratetix.ui.options.ImageSavingOptionsPanel(
                OptionsManager.getInstance().getLayoutOptions());

        // The discovery license enables every analysis sub-tab on its own, while each other
        // license enables only its own sub-tab; with only clustering enabled, analysisTabs holds
        // just "Clustering Settings".
        boolean discovery = LicenseManager2.isDiscoveryEnabled();

        analysisTabs = new JTabbedPane();
        if (discovery || LicenseManager2.isStatisticalComparisonEnabled()) {
            comparisonPanel = new bd.nexus.ui.comparison.ComparisonSettingsPanel();
            analysisTabs.addTab("Comparison Settings", comparisonPanel);
        }
        if (discovery || LicenseManager2.isClusteringEnabled()) {
            clusteringPanel = new ClusteringSettingsPanel();
            analysisTabs.addTab("Clustering Settings", clusteringPanel);
        }
        // For the "NM" product the enrichment sub-tab is never added, even with discovery, so
        // enrichmentPanel stays null.
        if (!ProductInfo.isProductCode("NM")) {
            if (discovery || LicenseManager2.isEnrichmentEnabled()) {
                enrichmentPanel = new bd.nexus.ui.cghgsea.EnrichmentOptionsPanel();
                analysisTabs.addTab("Enrichment Options", enrichmentPanel);
            }
        }
        if (discovery || LicenseManager2.isExternalDataEnabled()) {
            externalDataPanel = new ExternalDataOptionsPanel();
            analysisTabs.addTab("External Data Options", externalDataPanel);
        }

        displayPanel = new DisplayOptionsPanel(
                OptionsManager.getInstance().getDataOptions(), 1, true);
        
        if (LicenseManager2.isDbEnabled()) {
            databasePanel = new DatabaseOptionsPanel(
                    OptionsManager.getInstance().getSampleFilterOptions(), standalone);
        }
        
        factorPanel = new FactorOptionsPanel();
        dataFolderPanel = new SamplesFolderOptionsPanel();
        enrichmentSets = 
                new bd.bratetix.ui.options.GeneSetSelectionPanel(OptionsManager.getInstance().getPersistenceHandler());


        add(Box.createRigidArea(new Dimension(1, 10)));

         buttonBar = Box.createHorizontalBox();

        // Order is Save, Apply, Cancel; the showApply trim below relies on these indices.
        Action[] actions = new Action[]{
            new AbstractAction("Save") {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    // Persists and closes only when some sub-panel reports active; otherwise the
                    // dialog stays open.
                    if (hasUnsavedChanges()) {
                        OptionsManager.getInstance().saveOptions(true);
                        closeDialog();
                    }
                }
            },
            new AbstractAction("Apply") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Apply needs an open project; without one it only shows a message and the
                    // dialog stays open.
                    if (Project.getCurrent() == null) {
                        JOptionPane.showMessageDialog(owner, "A project must be opened to apply changes.");
                    } else {
                        apply();
                    }
                }
            },
            new AbstractAction("Cancel") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    closeDialog();
                }
            }};

        // Keeps Save at index 0 and Cancel at index 2, dropping Apply.
        if (!showApply) {
            actions = new Action[]{actions[0],actions[2]};
        }
            
        buttonBar.add(ButtonBar.createButtonPanel(actions, true, 5));
        add(buttonBar);

        // end Build UI
    }

    /**
     * Tab order in the bar equals the order of calls, because each label is appended both to
     * tabLabels and to tabBar.
     */
    private void addTabLabel(String text) {
        JLabel tabLabel = new JLabel(text);
        tabLabel.setHorizontalAlignment(JLabel.CENTER);
        tabLabels.add(tabLabel);
        // A JLabel paints its background only when opaque, so the white, grey and highlight
        // colours would not show otherwise.
        tabLabel.setOpaque(true);
        tabLabel.setBackground(Color.white);
        tabLabel.addMouseListener(tabLabelListener);
        tabBar.add(tabLabel);
    }

    // tab stuff:
    private class TabLabelListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent evt) {
            // highlight text etc
            JLabel label = (JLabel) evt.getSource();
            // Every label is reset to white first, so the check below always sees white and the
            // clicked label always ends up highlighted.
            for (JLabel testLabel : tabLabels) {
                testLabel.setBackground(Color.white);
            }
            if (label.getBackground().equals(OptionsLabels.highlightColor)) {
                label.setBackground(Color.white);
            } else {
                label.setBackground(OptionsLabels.highlightColor);
            }

            // depending on what event source was, show appropriate
            // content panel:
            String text = label.getText();

            // instead of replacing entire contentPanel, remove
            // existing components and add the appropriate panel...
            contentPanel.removeAll();
            contentPanel.setLayout(new BoxLayout(contentPanel, 
                    BoxLayout.Y_AXIS));

            if ("<html>Aggregate<br>Defaults</html>".equals(text)) {
                contentPanel.add(aggregateDefaults);
            } else if ("<html>Track<br>Selection</html>".equals(text)) {
                // Without an open project only a centred message is shown and the track-selection
                // panel is not created.
                if (Project.getCurrent() == null) {
                    Box msg = Box.createHorizontalBox();
                    msg.add(Box.createHorizontalGlue());
                    msg.add(new JLabel("A project must be open to modify track selections."));
                    msg.add(Box.createHorizontalGlue());
                    contentPanel.add(Box.createVerticalGlue());
                    contentPanel.add(msg);
                    contentPanel.add(Box.createVerticalGlue());
                } else {
                    // Created once, with the current project's organism and profile, then reused
                    // on later clicks so its edits survive switching tabs.
                    if (trackSelection == null) {
                        trackSelection = new TrackSelectionPanel(Project.getCurrent().getOrganism(),
                                OptionsManager.getInstance().getCurrentProfile());
                    }
                    // A new scroll pane wraps the same panel on each click.
                    contentPanel.add(new JScrollPane(trackSelection));
                }
            } else if ("<html>Enrichment<br>Sets</html>".equals(text)) {
                contentPanel.add(enrichmentSets);
            } else if ("<html>Filter<br>Data</html>".equals(text)
                        || "<html>Methylation<br>Parameters</html>".equals(text)) {
                contentPanel.add(new JScrollPane(dataPanel));
            } else if ("<html>Analysis<br>Options</html>".equals(text)) {
                contentPanel.add(analysisTabs);
            } else if ("<html>Database <br> Options</html>".equals(text)) {
                // loadUserData adds the content itself, possibly later from a background task.
                loadUserData();
            } else if ("<html>Factor<br>Options</html>".equals(text)) {
                contentPanel.add(factorPanel);
            } else if ("<html>Data<br>Folder</html>".equals(text)) {
                contentPanel.add(dataFolderPanel);
            } else if ("<html>Display<br>Options</html>".equals(text)) {
                contentPanel.add(displayPanel);
            }

            // The content area is already visible, so it must be re-validated and repainted for
            // the new children to be laid out and drawn.
            contentPanel.validate();
            contentPanel.repaint();
        }

        @Override
        public void mouseEntered(MouseEvent evt) {
            // The hand cursor is set on the whole options panel, not on the label, and mouseExited
            // restores the default.
            OptionsPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            JLabel test = (JLabel) evt.getSource();
            // Hover grey applies only to labels that are not highlighted, so the selected tab
            // keeps its highlight colour.
            if (!OptionsLabels.highlightColor.equals(test.getBackground())) {
                test.setBackground(Color.lightGray);
            }
        }

        @Override
        public void mouseExited(MouseEvent evt) {
            OptionsPanel.this.setCursor(
                    Cursor.getDefaultCursor());
            JLabel test = (JLabel) evt.getSource();
            if (!OptionsLabels.highlightColor.equals(test.getBackground())) {
                test.setBackground(Color.white);
            }
        }

        /**
         * Vertical glue above and below a horizontally glued label centres the waiting message in
         * the content area.
         */
        private Box buildWaitingBox() {
            Box box = Box.createVerticalBox();
            Box subBox = Box.createHorizontalBox();
            subBox.add(Box.createHorizontalGlue());
            subBox.add(new JLabel(ButtonBar.getWaitingMessage()));
            subBox.add(Box.createHorizontalGlue());
           
            box.add(Box.createVerticalGlue());
            box.add(subBox);
            box.add(Box.createVerticalGlue());
            return box;
        }
        
        // in standalone mode the database panel is loaded in the background after login
        private void loadUserData() {
            // A login that returns null adds nothing, leaving the content area empty; otherwise
            // the panel is built off the event thread while a waiting message is shown.
            if (standalone) {                
                User user = LoginManager.loginFromMainFrame();                            
                if (user != null) {
                    final DomainSession domain = DomainSession.forUser(user);                    
                    final Box waitingBox = buildWaitingBox();
                    SwingWorker worker = new SwingWorker() {

                        @Override
                        protected Object doInBackground() throws Exception {
                            // buildPanel runs off the event thread; the Swing changes are left to
                            // done(), which runs on it.
                            databasePanel.buildPanel(domain);
                            return null;
                        }
                        
                        @Override
                        protected void done() {                                                
                            // The waiting box is removed on success and failure alike; after a
                            // failure the area stays empty once the error is reported.
                            contentPanel.remove(waitingBox);
                            try {
                                // get() rethrows a failure of buildPanel, which is reported
                                // instead of the half-built panel being shown as loaded.
                                get();
                                contentPanel.add(databasePanel);
                            } catch (InterruptedException ex) {
                                // Interruption is rethrown unchecked because done() cannot throw
                                // checked exceptions.
                                throw new RuntimeException(ex);
                            } catch (ExecutionException ex) {
                                ApplicationUi.getInstance().reportUncaught(null, ex.getCause());
                            }
                            contentPanel.validate();										
                            contentPanel.repaint();                             
                        }
                    };
                    // Added before execute, so the message is on screen until done() removes it on
                    // the event thread.
                    contentPanel.add(waitingBox);
                    worker.execute();                        
                }
            } else {
                // Outside standalone mode the panel is built synchronously on the event thread
                // with no session.
                databasePanel.buildPanel(null);
                contentPanel.add(databasePanel);
            }
        }
    } // end TabLabelListener


    /**
     * Hides the dialog and then disposes it, releasing its native resources.
     */
    private void closeDialog() {
        owner.setVisible(false);
        owner.dispose();
    }

    /**
     * Pending edits are committed first so the active checks below see them; if nothing is active,
     * nothing is saved and the dialog stays open. With only displayPanel active, changed becomes
     * true, options are saved, an analysis starts in non-standalone mode, and the dialog closes.
     */
    private void apply() {
        OptionsHelper.commitChanges();
        changed = hasUnsavedChanges();
        if (changed) {
            OptionsManager.getInstance().clearCurrentWindow();
            OptionsManager.getInstance().saveOptions(true);

            if (!standalone) {
                TaskLauncher.analyzeSelection();
            }
            closeDialog();
        }
    }


    /**
     * A null panel was never built, because its license was off or its tab was never visited, and
     * so counts as unchanged.
     */
    private boolean isDirty(PlotPanel d) {
        if (d != null) {
            return d.isActive();
        }
        return false;
    }


    private boolean hasUnsavedChanges() {
        // Uses | instead of ||, so isActive is called on every built panel even after one of them
        // returns true.
        return isDirty(aggregateDefaults) |
                isDirty(trackSelection) |
                isDirty(dataPanel) |
                isDirty(commonOptions) |
                isDirty(comparisonPanel) |
                isDirty(clusteringPanel) |
                isDirty(enrichmentPanel) |
                isDirty(externalDataPanel) |
                isDirty(displayPanel) |
                isDirty(databasePanel) |
                isDirty(factorPanel) |
                isDirty(dataFolderPanel) |
                isDirty(enrichmentSets);
    }
}
