package bd.nexus.rhs;

import app.framework.FrameworkLauncher;
import app.framework.ProductInfo;
import app.nexus.CommandLineOptions;
import app.nexus.NexusJXFrame;
import app.nexus.ui.ResultsViewController;
import app.nexus.ui.SimpleSampleResultsView;
import bd.nexus.ui.loader.ProjectSampleTableModel;

import java.util.Locale;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Desktop frame for the RHS application, which adds the RHS results view and startup wiring to the
 * shared Nexus frame.
 */
public class NexusRhsFrame extends NexusJXFrame
{
    /**
     * Builds the app-specific frame over the shared Nexus frame.
     *
     * @param options parsed command-line options
     */
    public NexusRhsFrame(CommandLineOptions options)
    {
        super(options);
    }

    /**
     * Starts the RHS desktop application.
     *
     * @param args command-line arguments
     */
    public static void main(String[] args)
    {
        // Set before anything else runs, so locale-sensitive formatting during launch and in the
        // UI follows US conventions whatever the machine default is.
        Locale.setDefault(Locale.US);

        final AppInfo appInfo = new AppInfo();
        final CommandLineOptions options = new CommandLineOptions(args);
        // Launch runs on the main thread and finishes before the frame is built. The text it
        // returns is the only startup input handed to the results model.
        final String argumentText = FrameworkLauncher.launchForResult(appInfo, options.isLoggingEnabled(), !options.isBatchMode(), options.getExtraArgs());

        // The frame is created on the Swing event thread, where Swing components must be built.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                NexusJXFrame.mainEdt(new NexusRhsFrame(options), (ProductInfo) appInfo, new RhsResultsModel(argumentText));
            }
        });

    }

    /**
     * Creates the results view for this application.
     *
     * @param resultsController controller passed to the view
     * @param loadedSamples loaded samples passed to the view
     * @param regionsToTrim not used by this view
     * @return result view component for this application
     */
    @Override
    protected JComponent createResultsView(ResultsViewController resultsController, ProjectSampleTableModel loadedSamples, Set<String> regionsToTrim)
    {
        // regionsToTrim is ignored, and the view gets only the controller and the samples.
        return new SimpleSampleResultsView(resultsController, loadedSamples);
    }
}
