package app.bratetix.ui;

import app.framework.ProductInfo;
import app.framework.UpdateSettings;
import app.framework.autoupdate.UpdateChecker2;
import app.framework.license.LicenseManager2;
import app.ui.ApplicationUi;
import app.ui.DemoWatermarkPane;
import app.ui.ImageResources;
import app.ui.StatusBar;
import app.ui.Watermark;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXFrame;

/**
 * Base frame for the application. The constructor calls initComponents before any subclass field
 * initializers have run, so subclass fields set there must not also be given initializers.
 */
public abstract class NFrame extends JXFrame {
    private static final String AUTOUPDATE_FAILED_TITLE = "Autoupdate Failed";
    protected MainViewPanel nexusRoot;

    public NFrame() {
        setTitle(ProductInfo.getProductNameStatic());
        // initComponents must assign nexusRoot, because it is added to the content pane at the end
        // of this constructor.
        initComponents();
        getRootPaneExt().setStatusBar(new StatusBar());
        setIconImage(ImageResources.findImage(ProductInfo.getDistributionStatic()));

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent winevt) {
                // Closing the window goes through exit(), so the user is asked to confirm and
                // prepareClose runs.
                exit();
            }
        });

        // Watermark.instance is static and is reset by every frame constructed; it is null when
        // the license is not a demo.
        Watermark.instance = LicenseManager2.isDemo() ?
                new Watermark("DEMO") : null;
        setGlassPane(new DemoWatermarkPane(LicenseManager2.isDemo()));
        // glasspane is initially invisible
        getGlassPane().setVisible(true);

        getContentPane().add(nexusRoot);
    }

    /**
     * Lets the subclass create its components.
     */
    protected abstract void initComponents();

    /**
     * Subclass should perform any clean up prior to this frame exiting.
     */
    protected abstract void prepareClose();

    /**
     * Exits the system after the user confirms and the subclass has cleaned up.
     */
    protected void exit() {
        if (ApplicationUi.getInstance().confirmExit()) {
            prepareClose();
            System.err.println("NFrame.exit at " + new Date());
            System.exit(0);
        }
    }

    /**
     * Does nothing when no update is due by the update settings. Only RuntimeExceptions are
     * caught; other throwables propagate to the caller.
     */
    protected static void performAutoUpdate(JXFrame frame) {
        try {
            if (UpdateSettings.isUpdateDue()) {
                UpdateChecker2 checker = new UpdateChecker2(
                        ProductInfo.getProductCodeStatic(),
                        ProductInfo.getMajorVersionStatic(), frame);
                checker.checkAndUpdate(null);
            }
        }
        // catch non-fatal errors
        catch (RuntimeException e) {
            // restore UI
            if (frame.getGlassPane() instanceof DemoWatermarkPane) {
                ((DemoWatermarkPane)frame.getGlassPane()).deactivate();
            }
            // report the failure and continue
            reportAutoUpdateFailure(e, "Failed to perform software update.");
        }
    }

    private static void reportAutoUpdateFailure(RuntimeException e, String message) {
        System.err.println(AUTOUPDATE_FAILED_TITLE);
        e.printStackTrace();
        // The dialog is queued on the event dispatch thread, so this can be called from any
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ApplicationUi.getInstance().showMessage(
                        message, AUTOUPDATE_FAILED_TITLE);
            }
        });
    }


}
