/*
 * Main window and program entry point. main sets the US locale, parses the arguments and starts
 * the framework with NexusExpConfig. It then builds, sizes, centers and shows the frame, after
 * queueing the opening of any project named on the command line. initComponents builds the root
 * panel and the project tab pane, then the menu bar. Most menu actions read the current Project
 * singleton and open an OptionsDialog over one of its settings objects. Actions that need a
 * project check for it first and only show a message when none is open.
 */
package app.norvitia;

import app.framework.FrameworkLauncher;
import app.framework.ProductInfo;
import app.framework.autoupdate.UpdateAction;
import app.framework.license.LicenseManager2;
import bd.bratetix.annotations.SelectionStore;
import bd.bratetix.settings.ui.SettingsDialog;
import app.bratetix.ui.NFrame;
import app.bratetix.ui.MainViewPanel;
import app.bratetix.ui.OptionsDialog;
import app.bratetix.ui.PanelCallbacks;
import bd.bratetix.ui.options.ImageSavingOptionsPanel;
import bd.bratetix.ui.options.ImageOptions;
import bd.bratetix.ui.options.GeneSetSelectionPanel;
import app.norvitia.settings.AppSettings;
import app.norvitia.settings.DataTypeRegistry;
import app.norvitia.settings.DyeCorrectionSettings;
import app.norvitia.settings.ProbeFilterSettings;
import bd.norvitia.samplesheet.ComparisonDefaultsDialog;
import bd.norvitia.ui.options.ArrayAnalysisPanel;
import bd.norvitia.ui.options.ClusteringOptionsPanel;
import bd.norvitia.ui.options.FilterProbesPanel;
import app.ui.ApplicationUi;
import app.ui.BrowserLauncher;
import app.ui.DialogUtils;
import app.ui.ExceptionDialogHandler;

import java.awt.event.ActionEvent;
import java.util.Locale;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class NexusExpFrame extends NFrame {
    private Action openProjectAction;
    private String arrayConfigPath;
    private String projectPath;
    /**
     * Created in initComponents; the menu actions and processInputParams call it, so they rely on
     * initComponents having run.
     */
    ProjectTabbedPane nexusPane;

    /**
     * Only records the two command-line paths; processInputParams hands them to the tab pane
     * later.
     */
    public NexusExpFrame(CommandLineArgs args) {
        projectPath = args.getProjectPath();
        arrayConfigPath = args.getArrayConfigPath();
    }

    @Override
    protected void initComponents() {
        nexusRoot = new MainViewPanel();
        nexusPane = new ProjectTabbedPane(nexusRoot);
        // The tab pane serves as the root panel's callback handler, which is why it is built right
        // after the panel.
        nexusRoot.setHandler((PanelCallbacks) nexusPane);
        // Kept in a field so the same action drives both the File menu item and the Ctrl+F10
        // binding; its handler calls the pane's onCancel.
        openProjectAction = new AbstractAction("Open Project") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                nexusPane.onCancel();
            }
        };
        // Must follow the assignment above, because addMenu puts openProjectAction into the File
        // menu and would otherwise get null.
        addMenu();
        JPanel root = (JPanel) getContentPane();
        // WHEN_IN_FOCUSED_WINDOW makes Ctrl+F10 work from whichever component has focus; the
        // shared key "Open Project" ties the input map entry to the action map entry.
        InputMap inMap = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inMap.put(KeyStroke.getKeyStroke("control F10"), "Open Project");
        ActionMap actionMap = root.getActionMap();
        actionMap.put("Open Project", openProjectAction);
    }

    @Override
    protected void prepareClose() {
        // The open project, if any, is closed first; app settings are notified whether or not a
        // project was open.
        if (Project.getInstance() != null) {
            Project.getInstance().close();
        }
        AppSettings.getInstance().notifyUpdate();
    }

    private void addMenu() {
        JMenuBar menuBar = new JMenuBar();
        JMenu fileItem = new JMenu("File");
        // New Project calls the pane's onApply.
        fileItem.add(new JMenuItem(new AbstractAction("New Project") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                nexusPane.onApply();
            }
        }));
        fileItem.add(new JMenuItem(openProjectAction));
        fileItem.addSeparator();
        fileItem.add(new JMenuItem(new AbstractAction("Preprocessing Settings") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Opens without a project check, with null as its second argument.
                SettingsDialog settingsDialog = new SettingsDialog(NexusExpFrame.this, null);
                settingsDialog.setVisible(true);
            }
        }));
        fileItem.add(new JMenuItem(new AbstractAction("Processing Settings") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if (Project.getInstance() == null) {
                    ApplicationUi.getInstance().showMessageLater("Project must be open to change settings.");
                    return;
                }
                // Uses the project's sample-analysis settings and feature names; the panel itself
                // is passed as both the dialog's content and its second argument.
                DyeCorrectionSettings dyeCorrectionSettings = Project.getInstance().getSettings().getSampleAnalysis();
                Set featureNames = Project.getInstance().getFeatureNames();
                ArrayAnalysisPanel arrayAnalysisPanel = new ArrayAnalysisPanel(featureNames, dyeCorrectionSettings, false);
                OptionsDialog rDialog = new OptionsDialog(NexusExpFrame.this, arrayAnalysisPanel, arrayAnalysisPanel);
                rDialog.setVisible(true);
            }
        }));
        fileItem.addSeparator();
        fileItem.add(new JMenuItem(new AbstractAction("Exit") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                exit();
            }
        }));
        menuBar.add(fileItem);
        JMenu optionsItem = new JMenu("Options");
        optionsItem.add(new JMenuItem(new AbstractAction("Comparison Defaults") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                new ComparisonDefaultsDialog(NexusExpFrame.this).setVisible(true);
            }
        }));
        optionsItem.add(new JMenuItem(new AbstractAction("Filter Probes") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if (Project.getInstance() == null) {
                    ApplicationUi.getInstance().showMessage("Please open a project to set its filtering options.");
                    return;
                }
                ProbeFilterSettings filterSettings = Project.getInstance().getSettings().getProbeFilters();
                FilterProbesPanel filterPanel = new FilterProbesPanel(filterSettings.getFilterProbes(),
                        filterSettings.getProbeVariance(), filterSettings.getFilterLowIntensity(),
                        filterSettings.getLowIntensityThreshold(), filterSettings.getLowIntensityPercentage());
                OptionsDialog dlg = new OptionsDialog(NexusExpFrame.this, filterPanel, filterSettings);
                dlg.setVisible(true);
                // Probes are refreshed only when the dialog was confirmed; cancelling leaves the
                // pane as it was.
                if (dlg.isConfirmed()) {
                    nexusPane.refreshProbes();
                }
            }
        }));
        optionsItem.add(new JMenuItem(new AbstractAction("Clustering") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if (Project.getInstance() == null) {
                    ApplicationUi.getInstance().showMessage("Please open a project to set its clustering options.");
                    return;
                }
                ClusteringOptionsPanel clusteringPanel = new ClusteringOptionsPanel();
                // The clustering dialog is bound to the project's probe filter settings, the same
                // object the Filter Probes dialog edits.
                ProbeFilterSettings filterSettings = Project.getInstance().getSettings().getProbeFilters();
                new OptionsDialog(NexusExpFrame.this, clusteringPanel, filterSettings).setVisible(true);
            }
        }));
        // Checked once while the menu is built, so gene sets added later do not add the item in
        // this session.
        if (SelectionStore.geneSetsExist()) {
            optionsItem.add(new JMenuItem(new AbstractAction("Enrichment Sets") {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    SelectionStore selectionStore = new SelectionStore();
                    GeneSetSelectionPanel selectionChooser = new GeneSetSelectionPanel(selectionStore);
                    // Without a tree in the panel, the action does nothing.
                    if (selectionChooser.hasTree()) {
                        new OptionsDialog(NexusExpFrame.this, selectionChooser, selectionStore).setVisible(true);
                        // The dialog opens with or without a project. With a project open, its
                        // loaded user sets are dropped so the next enrichment reads the choice.
                        if (Project.getInstance() != null) {
                            Project.getInstance().getAnnotationSource().clearCache();
                            ProjectTabbedPane.getInstance().refreshProbeModel();
                        }
                    }
                }
            }));
        }
        optionsItem.add(new JMenuItem(new AbstractAction("Image Saving Options") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Works on the app-wide image settings, so it needs no open project.
                ImageOptions imageSavingSettings = AppSettings.getInstance().getImageSavingSettings();
                ImageSavingOptionsPanel optionsPanel = new ImageSavingOptionsPanel(imageSavingSettings);
                new OptionsDialog(NexusExpFrame.this, optionsPanel, AppSettings.getInstance()).setVisible(true);
            }
        }));
        optionsItem.add(new JMenuItem(new AbstractAction("miRNA Analysis") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The checks run in order: a project must be open, its settings name must equal
                // "miRNA" exactly (case-sensitive), and it must have at least one target database. The
                // first failing check shows its message and stops.
                if (Project.getInstance() == null) {
                    ApplicationUi.getInstance().showMessage("Please open a miRNA project to set the miRNA Analysis options.");
                    return;
                } else if (!"miRNA".equals(Project.getInstance().getSettingsName())) {
                    ApplicationUi.getInstance().showMessage("miRNA Analysis options can be set only for miRNA project type.");
                    return;
                } else if (Project.getInstance().getTargetDatabaseNames().isEmpty()) {
                    ApplicationUi.getInstance().showMessage("miRNA Target Mappings are not available. miRNA Analysis cannot be done.");
                    return;
                }

                nexusPane.selectMirnaTarget();
            }
        }));
        menuBar.add(optionsItem);
        JMenu helpItem = new JMenu("Help");
        helpItem.add(new JMenuItem(new AbstractAction("Quick Start Guide") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Both help items pass a document name from the product configuration to
                // BrowserLauncher.openUrl.
                BrowserLauncher.openUrl(ProductInfo.getLicenseTypeStatic());
            }
        }));
        helpItem.add(new JMenuItem(new AbstractAction("User Manual") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                BrowserLauncher.openUrl(ProductInfo.getInstance().getHelpName());
            }
        }));
        helpItem.addSeparator();
        helpItem.add(new JMenuItem(new UpdateAction()));
        helpItem.add(new JMenuItem(new AbstractAction("About") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // LicenseManager2 shows the About dialog, owned by this frame.
                LicenseManager2.showAboutDialog(NexusExpFrame.this);
            }
        }));
        menuBar.add(helpItem);
        setJMenuBar(menuBar);
    }

    private void processInputParams() {
        // Defers the open to the Swing event thread, so the pane is touched there rather than on
        // main's thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                nexusPane.openProjectFrom(projectPath, arrayConfigPath);
            }
        });
    }

    public static void main(String[] args) {
        // Set before any other setup, so later locale-dependent formatting uses US conventions.
        Locale.setDefault(Locale.US);
        // Exits the process on bad options before the framework starts.
        CommandLineArgs arguments = new CommandLineArgs(args);
        // The framework starts before the frame exists, and the nolog flag decides where output
        // goes.
        FrameworkLauncher.launch(new NexusExpConfig(), arguments.isLogToFile());

        NexusExpFrame frame = new NexusExpFrame(arguments);
        // Binds the exception handler's dialogs to this frame.
        new ExceptionDialogHandler(frame);
        // Runs before the frame is shown, so the settings file is created ahead of any menu
        // action.
        DataTypeRegistry.createSettingsFileIfMissing();
        // The window system never closes the frame by itself; closing is left to the frame's code,
        // such as the Exit item's exit() call.
        frame.setDefaultCloseOperation(NFrame.DO_NOTHING_ON_CLOSE);
        // 75 percent of the scaled screen in both directions; centering uses this size, so setSize
        // comes first.
        frame.setSize(DialogUtils.getScaledScreenSize(0.75f, 0.75f));
        frame.setLocation(DialogUtils.getCenteredLocation(frame));
        // Queued before setVisible; the open itself runs later on the event thread.
        frame.processInputParams();
        frame.setVisible(true);
    }
}
