/*
 * Program entry point: starts the framework through launchChecked with flags and extra arguments
 * from the parsed options, then builds the main frame and hands it, with the product and a new
 * MethylationHooks, to mainEdt.
 */
package bd.nexmeth;

import app.framework.FrameworkLauncher;
import app.framework.ProductInfo;
import app.nexus.CommandLineOptions;
import app.nexus.NexusJXFrame;

import javax.swing.SwingUtilities;

public class NexusMethFrame extends NexusJXFrame
{


    public NexusMethFrame(CommandLineOptions opts) { super(opts); }

    public static void main(String[] args) {
        final MethylationApp app = new MethylationApp();
        final CommandLineOptions options = new CommandLineOptions(args);
        FrameworkLauncher.launchChecked(app, options.isLoggingEnabled(), !options.isBatchMode(), options.getExtraArgs());
        // The frame is built inside invokeLater after launchChecked returns, so its construction
        // runs on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
            mainEdt(new NexusMethFrame(options), (ProductInfo) app, new MethylationHooks());
        }});
    }


}
