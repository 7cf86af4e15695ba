/*
 * Runs the program from command-line options without its window and reports the outcome as an exit
 * code. runBatch launches the framework, installs console dialogs and the settings provider, opens
 * or creates a project and loads samples; only in batch mode does it then apply a settings file,
 * process all samples and export a results table. Each helper reads the project through
 * ProjectManager, so openDataSource has to run before loadSamples and the export.
 */
package app.nexus;

import app.framework.FrameworkLauncher;
import bd.nexus.ProjectController;
import app.bratetix.io.SampleDescriptor;
import bd.nexus.settings.SettingsInitializer;
import bratetix.settings.SettingsIO;
import bratetix.settings.SettingsRegistry;
import app.nexus.io.CopyStateNamer;
import app.nexus.ui.SampleTableModel;
import nexus.data.Sample;
import nexus.data.SampleResults;
import app.ui.ConsoleDialogs;
import app.ui.NullTaskMonitor;
import app.ui.table.ColumnSpec;
import app.ui.table.RowFilteredTableModel;
import app.ui.table.TableExporter;
import app.util.UserInputException;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class BatchRunner {

    /**
     * Returns 0 on success and -1 on failure; a UserInputException prints only its message, while
     * any other exception prints its stack trace.
     */
    public static int runBatch(CommandLineOptions opts) {
        try {
            FrameworkLauncher.launchWithOptions(new NexusProduct(), opts.isLoggingEnabled(), false);

            new ConsoleDialogs(false);

            // The provider must be set before ensureLoaded and applySettings, which both fetch it
            // through ProviderRegistry.getProvider().
            ProviderRegistry.setProvider(new NexusSettingsFactory());

            // Creates the settings registries and installs the options with their colours.
            ProviderRegistry.getProvider().ensureLoaded();

            openDataSource(opts);
            loadSamples(opts);

            // Without batch mode the run ends once the project is open and samples are loaded,
            // with no processing or export.
            if (opts.isBatchMode()) {
                applySettings(opts);

                ProjectController controller = ProjectManager.getInstance().getController();
                NullTaskMonitor monitor = new NullTaskMonitor();
                controller.processSamples(monitor, true, true, true);

                // Export results:
                String exportPath = opts.getExportTablePath();
                // Export is skipped when no export path was given.
                if (exportPath != null)
                    exportResults(exportPath, new NullTaskMonitor());
            }
        } catch (UserInputException e) {
            System.err.println("Batch run failed:");
            System.err.println("Input Error: " + e.getMessage());
            return -1;
        } catch (Exception e) {
            System.err.println("Batch run failed:");
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * A relative path is resolved against the user's home directory, so "results/out.txt" becomes
     * that file under home. Missing parent folders are created; if that fails only a message is
     * printed and the export is still attempted.
     */
    private static void exportResults(String exportPath, NullTaskMonitor monitor) {
        File exportFile = new File(exportPath);
        if (!exportFile.isAbsolute()) {
            File userDir = new File(System.getProperty("user.home"));
            exportFile = new File(userDir,exportPath);
        }

        File dir = exportFile.getParentFile();
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                System.out.println("Utable to create file " + exportFile);
            }
        }

        List<Sample> samples = ProjectManager.getInstance().getProject().getSamples();
        SampleResults results = new SampleResults(samples, null, new NullTaskMonitor());
        TableExporter exp = new TableExporter();

        try {
            SampleTableModel model = results.buildDetails(new NullTaskMonitor(), samples, false).samples;
            model.bind(new ColumnSpec());
            RowFilteredTableModel filteredModel = new RowFilteredTableModel(model, 1, Boolean.TRUE);

            // An IOException here is printed rather than thrown, so runBatch still returns 0.
            exp.exportModel(exportFile, filteredModel);
            System.out.println("Export of results to file " + exportPath + " done");

        } catch (IOException ioe) {
            System.out.println("Unable to export. Cause: " + ioe.getMessage());
        }
    }

    /**
     * Reads the settings the user saved in the window, then applies the settings file on top of
     * them and saves its types with the other saved settings.
     */
    private static void applySettings(CommandLineOptions opts) throws Exception {
        SettingsInitializer.initialize();
        String settingsPath = opts.getSettingsPath();
        // A null, empty or whitespace-only settings path skips the settings file.
        if (!(null == settingsPath || "".equals(settingsPath.trim()))) {
            File settings = new File(settingsPath);
            if (!settings.exists())
                throw new UserInputException("Settings File: " + settingsPath + " does not exist.");
            SettingsRegistry registry = ProviderRegistry.getProvider().getSettingsRegistry();
            registry.loadFrom(settings);
            SettingsIO.savePair(registry, ProviderRegistry.getProvider().getMutationSettings(), registry.getFile());
        }
    }

    /**
     * A new-project path takes precedence over an open-project path; a new project needs a
     * non-blank organism and build, and giving neither path is an input error.
     */
    private static void openDataSource(CommandLineOptions opts) throws UserInputException {
        String newProjectPath = opts.getNewProjectPath();
        if (newProjectPath != null) {
            String orgType = opts.getOrganism();
            if (orgType == null || "".equals(orgType.trim()))
                throw new UserInputException("Organism type has not been specified.");
            String buildVersion = opts.getBuild();
            if (buildVersion == null || "".equals(buildVersion.trim()))
                throw new UserInputException("Build version has not been specified.");
            File f = new File(newProjectPath);
            ProjectManager.getInstance().createProject(f, orgType, buildVersion);
        } else {
            String openProjectPath = opts.getOpenProjectPath();
            if (openProjectPath == null)
                throw new UserInputException("Project has not been specified: give -newproject or -openproject.");
            File f = new File(openProjectPath);
            ProjectManager.getInstance().openProject(f);
        }
    }

    /**
     * Does nothing without a samples path; an IOException is wrapped in a RuntimeException, which
     * runBatch's general catch turns into a return of -1.
     */
    private static void loadSamples(CommandLineOptions opts) {
        String samplesPath = opts.getSamplesPath();
        if (samplesPath != null) {
            SampleDescriptor sampleDesc = new CopyStateNamer(ProjectManager.getInstance().getProject());
            List samples;
			try {
				samples = sampleDesc.readDescriptor(new File(samplesPath), "Sample Name", false);
				ProjectManager.getInstance().getController().loadSampleData(samples, new NullTaskMonitor(), true, true);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
        }
    }
}
