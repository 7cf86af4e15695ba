/*
 * Starts the Nexus Solo desktop application and builds its main window and menus. main splits the
 * command line, launches the framework with SoloApp, sets the shared isReader flag from the
 * license, registers SoloApplication as provider, then creates, sizes, centers and shows the
 * frame. initComponents places a SamplesTabPane inside a MainViewPanel and wires the File,
 * database and Help menu items to it. isReader is assigned before the frame is created and is read
 * by initComponents, the menus and the sample panels.
 */
package app.nexus.solo;

import app.client.LoginManager;
import app.framework.FrameworkLauncher;
import app.framework.autoupdate.UpdateAction;
import app.framework.license.LicenseManager2;
import bd.bratetix.settings.ui.SettingsDialog;
import app.bratetix.ui.NFrame;
import app.bratetix.ui.MainViewPanel;
import app.bratetix.ui.PanelCallbacks;
import app.nexus.CommandLineOptions;
import app.nexus.ProjectManager;
import app.nexus.ProviderRegistry;
import bd.nexus.cluster.AbstractClusterAlgorithm;
import bd.nexus.cluster.AverageLinkageClustering;
import bd.nexus.cluster.ClusteringRegistry;
import bd.nexus.cluster.CompleteLinkageClustering;
import bd.nexus.cluster.KMeansClustering;
import bd.nexus.cluster.SingleLinkageClustering;
import bd.nexus.settings.SettingsInitializer;
import nexus.ui.options.OptionsDialog;
import nexus.ui.options.OptionsManager;
import app.ui.DialogUtils;
import app.ui.ExceptionDialogHandler;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class SoloFrame extends NFrame {
    private SamplesTabPane soloPanel;
    /**
     * True when the license does not enable writing; package-visible so the sample panels can hide
     * editing controls.
     */
    static boolean isReader;

    public static void main(String[] args) {
        Locale.setDefault(Locale.US);
        List<String> argx = new ArrayList<String>();
        List<String> argy = new ArrayList<String>();
        for (String arg : args) {
            // Arguments that start with "-NS" go to the second list given to CommandLineOptions,
            // all others to the first.
            if(arg.startsWith("-" + SoloApp.productCode)) {
                argx.add(arg);
            }
            else {
                argy.add(arg);
            }
        }

        CommandLineOptions cmdOpts = new CommandLineOptions(argy.toArray(new String[0]), argx.toArray(new String[0]));
        FrameworkLauncher.launchChecked(new SoloApp(), cmdOpts.isLoggingEnabled(), true, cmdOpts.getExtraArgs());

        isReader = !LicenseManager2.isWriterEnabled();

        ProviderRegistry.setProvider(new SoloApplication());
        ProviderRegistry.getProvider().initialize();
        SoloFrame frame = new SoloFrame();
        ProjectManager.getInstance().setExceptionHandler(new ExceptionDialogHandler(frame));
        SettingsInitializer.initialize();
        // Closing the window does nothing by itself.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        Dimension scrSize = frame.nexusRoot.getPreferredSize();
        int w = scrSize.width;
        int h = scrSize.height;
        Dimension defaultScrSize = DialogUtils.getScaledScreenSize(.75f, .8f);
        int newW = defaultScrSize.width;
        int newH = defaultScrSize.height;

        // When the root panel wants more width than the default, the width grows to four thirds of
        // the default minus 10, capped at the preferred width; a 1200 default and 1800 preferred
        // give 1590.
        if (defaultScrSize.width < w) {
            newW = Math.min(((defaultScrSize.width * 4) / 3) - 10, w);
        }

        // The height switches to 90% of the clamped screen height when the preferred height
        // exceeds the default minus 4% of the screen height; with an 800 default and a 1000-pixel
        // screen the limit is 760.
        if ((defaultScrSize.height - (DialogUtils.getScreenSize2().height * .04)) < h) {
            newH = DialogUtils.getClampedScreenSize(1.0, .9).height;
        }

        frame.setSize(new Dimension(newW, newH));

        Point center = DialogUtils.getCenteredLocation(frame);
        frame.setLocation(center);

        frame.setVisible(true);
    }

    @Override
    protected void initComponents() {
        nexusRoot = new MainViewPanel(isReader);
        nexusRoot.setAdvanced(true);
        soloPanel = new SamplesTabPane(nexusRoot);
        // The tab pane is the panel's callback handler, so the main view's actions reach it.
        nexusRoot.setHandler((PanelCallbacks)soloPanel);
        addMenu();
    }

    private void addMenu() {
        JMenuBar menus = new JMenuBar();

        JMenu menu = new JMenu("File");
        menus.add(menu);

        // New is offered only to writers.
        if(!isReader) {
            menu.add(new JMenuItem(new AbstractAction("New") {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    soloPanel.onApply();
                }
            }));
        }

        menu.add(new JMenuItem(new AbstractAction("Open") {

            @Override
            public void actionPerformed(ActionEvent ae) {
                soloPanel.onCancel();
            }
        }));


        menu.add(new JMenuItem(new AbstractAction("Open from Project") {

            @Override
            public void actionPerformed(ActionEvent ae) {
                soloPanel.showPublicSamples();
            }
        }));

        menu.addSeparator();

        menu.add(new AbstractAction("Settings") {

            @Override
            public void actionPerformed(ActionEvent e) {
                SettingsDialog settingsDlg = new SettingsDialog(SoloFrame.this, null);
                settingsDlg.setVisible(true);
            }
        });

        menu.add(new AbstractAction("Options") {

            @Override
            public void actionPerformed(ActionEvent e) {
                OptionsDialog optionsDlg = new OptionsDialog(SoloFrame.this, true);
                optionsDlg.setModal(true);
                optionsDlg.setVisible(true);
                // When the dialog reports options enabled after closing, the loaded data set is
                // disposed.
                if(optionsDlg.isOptionsEnabled()) {
                    soloPanel.disposeDataSet();
                }
            }
        });

        menu.addSeparator();

        menu.add(new AbstractAction("Exit") {

            @Override
            public void actionPerformed(ActionEvent ae) {
                exit();
            }
        });


        // The database menu is added only when the DB license feature is enabled.
        if (LicenseManager2.isDbEnabled()) {
            menus.add(new NexusDbMenu(this).createMenu());
        }

        JMenu helpMenu = new JMenu("Help");
        helpMenu.add(new JMenuItem(new UpdateAction()));
        helpMenu.add(new JMenuItem(new AbstractAction("About") {

            @Override
            public void actionPerformed(ActionEvent ae) {
                LicenseManager2.showAboutDialog(SoloFrame.this);
            }
        }));
        menus.add(helpMenu);

        setJMenuBar(menus);
    }

    @Override
    protected void prepareClose() {
        // Any active login is ended before the tab pane's beforeOpen runs.
        if (LoginManager.isLoggedIn()) {
            LoginManager.logout();
        }
        soloPanel.beforeOpen();
    }

    /**
     * Builds a fresh OptionsManager with four clustering algorithms, complete linkage selected,
     * loads its saved options and only then makes it the global instance.
     */
    public static void initializeOptionsData() {
        OptionsManager om = new OptionsManager();
        ClusteringRegistry cr = om.getClusteringRegistry();
        cr.register(new KMeansClustering());
        cr.register(new AverageLinkageClustering());
        AbstractClusterAlgorithm completeLinkage = new CompleteLinkageClustering();
        // The selected name is set before complete linkage is registered.
        cr.setSelectedName(completeLinkage.getName());
        cr.register(completeLinkage);
        cr.register(new SingleLinkageClustering());
        om.load();
        OptionsManager.setInstance(om);
    }
}
