package app.framework.autoupdate;

import app.framework.FrameworkLauncher;
import app.framework.ProductInfo;
import app.norvitia.NexusExpConfig;
import app.nexus.NexusProduct;
import app.nexus.solo.SoloApp;
import app.ui.ImageResources;
import app.ui.InputField;
import bd.nexmeth.MethylationApp;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Installs a pending update archive (update.zip) by backing up the files it replaces and unzipping
 * it over the installation, and otherwise runs the regular update check.
 */
public class AutoUpdater {
    private static final String failureTitle = "Autoupdate Failed";

    /** Name of the update archive looked for in the working directory. */
    public static final String updateFileName = "update.zip";
    private static final String supportContact = "support@vendor.example for assistance.";
    private Frame parentFrame;
    private InputField progress;
    private String productName;

    /**
     * Initialize the updater with owning frame and progress indication component.
     * 
     * @param frame
     *            the owner window for the error and notice dialogs
     * @param field
     *            the field that displays the progress indication
     */
    public AutoUpdater(Frame frame, InputField field) {
        parentFrame = frame;
        this.progress = field;
        productName = ProductInfo.getProductNameStatic();
    }

    /**
     * If the update archive is present, checks that the installation directory is writable, backs
     * up the files it replaces and unzips it. After a successful update the user is asked to
     * restart and the JVM exits. Otherwise the regular update check runs.
     */
    public void checkForUpdates() {
        progress.setValue(0.0);
        progress.setText("Checking for updates");
        File updateFile = new File(updateFileName);
        // Only a pending update archive in the working directory triggers installation. Without
        // it, the method goes straight to the regular update check.
        if (updateFile.exists()) {
            boolean hasWritePermission = false;
            try {
                // Writability is probed by creating and deleting a scratch file in the working
                // directory. An IOException leaves the flag false.
                File temp = new File("test.txt");
                temp.createNewFile();
                if (temp.exists()) {
                    temp.delete();
                    hasWritePermission = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!hasWritePermission) {
                String message =
                        "You don't have write permission on installation directory.\n"
                                + "If you are a Vista user run software as administrator.\n"
                                + "Otherwise, conctact "
                                + supportContact;
                createFrame();
                JOptionPane.showMessageDialog(parentFrame, message, "Writing Problem",
                        JOptionPane.ERROR_MESSAGE);
                // Exit status 2 marks a non-writable installation, and status 1 below marks a
                // completed update. Both end the process before the regular check.
                System.exit(2);
            }
            if (applyUpdate(updateFile)) {
                String message =
                        "Your " + productName + " software has been updated with a new patch.\n"
                                + "The software will close after you click OK.\n"
                                + "Please restart the software.";
                createFrame();
                JOptionPane.showMessageDialog(parentFrame, message, "Update Completed",
                        JOptionPane.INFORMATION_MESSAGE);
                System.exit(1);
            }
        }
        // Also reached when the archive exists but the backup or unzip did not succeed.
        fetchUpdate();
    }

    private JFrame createFrame() {
        JFrame frame = new JFrame();
        frame.setIconImage(ImageResources.findImage(ProductInfo.getDistributionStatic()));
        frame.setState(Frame.ICONIFIED);
        frame.setVisible(true);
        return frame;
    }

    /**
     * Backs up the files replaced by the archive into a dated backup directory and unzips the
     * archive into the current directory.
     * 
     * @param updateFile
     *            new archive with changes
     * @return true if update succeeded
     */
    public boolean applyUpdate(File updateFile) {
        // Nothing is unzipped unless the backup finished without cancellation or error.
        if (backupFiles(updateFile.getPath())) {
            progress.setValue(0.0);
            progress.setText("Unzipping updates");
            if (unzipUpdate(updateFile.getPath(), ".")) {
                // The archive is deleted only after a successful unzip. A cancelled or failed
                // unzip leaves it in place, so the next start tries again.
                updateFile.delete();
                return true;
            }
        }
        return false;
    }

    /** Runs the update checker and reports runtime failures to the user. */
    public void fetchUpdate() {
        UpdateChecker2 checker =
                new UpdateChecker2(ProductInfo.getProductCodeStatic(), ProductInfo
                        .getMajorVersionStatic(), parentFrame);
        try {
            checker.checkAndUpdate(progress);
        } catch (RuntimeException e) {
            showFailure(e);
        }
    }

    private boolean backupFiles(String sourceArchiveName) {
        progress.setValue(0.0);
        progress.setText("Performing backup");
        String backupArchiveName = ".";
        String backupDirPath = "back";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        String tstamp = sdf.format(new Date());
        // The backup directory is named "back" followed by the date in yyyy.MM.dd form.
        backupDirPath = backupDirPath + tstamp;
        // the dated name without suffix; numbered suffixes are appended to it
        String baseDirPath = backupDirPath;
        File backupdir = new File(backupDirPath);

        int v = 2;
        // A second backup on the same day gets the suffix _2, then _3, and so on. After _99 the
        // search stops and that name is used even if it already exists.
        while (backupdir.exists() && v < 100) {
            backupDirPath = baseDirPath + "_" + v;
            backupdir = new File(backupDirPath);
            v++;
        }

        try {
            // backupArchive returns true when the user cancelled, so the negation makes true mean
            // a completed backup.
            return !ArchiveInstaller.backupArchive(sourceArchiveName, backupArchiveName,
                    backupDirPath, parentFrame, progress);
        } catch (IOException e) {
            System.err.println("Updater.bacup. Message: " + e.getMessage());
            File archiveFile = new File(sourceArchiveName);
            // After a backup I/O failure the update archive itself is deleted, so this update is
            // not attempted again on the next start.
            archiveFile.delete();
            return false;
        }
    }

    private boolean unzipUpdate(String updateArchiveName, String installationPath) {
        try {
            progress.setValue(0.0);
            progress.setText("Replacing files");
            // unzipArchive returns true when the user cancelled, so the negation makes true mean a
            // completed unzip.
            return !new ArchiveInstaller(parentFrame, progress).unzipArchive(updateArchiveName, installationPath,
                                                                             parentFrame);
        } catch (IOException e) {
            e.printStackTrace();
            JFrame frame = createFrame();
            JOptionPane.showMessageDialog(parentFrame, e.getMessage(),
                    "Update(unzip) Failed", JOptionPane.ERROR_MESSAGE);
            frame.setVisible(false);
        }
        return false;
    }

    /**
     * Launch the application for a product. The first parameter is the product name (one of CGH,
     * EXP, SOLO, METH); an optional second parameter sets the build version, 2200 by default.
     * 
     * @param args
     *            the updater is launched with one or two parameters
     */
    public static void main(String[] args) {
        // An unknown product name or no arguments prints the usage and exits with status -1, so
        // prod is never null past the if-chain.
        if (args.length > 0) {
            String arg = args[0];
            if (arg == null) {
                return;
            }
            ProductInfo prod = null;
            if ("CGH".equals(arg)) {
                prod = new NexusProduct();
            } else if ("EXP".equals(arg)) {
                prod = new NexusExpConfig();
            } else if ("SOLO".equals(arg)) {
                prod = new SoloApp();
            } else if ("METH".equals(arg)) {
                prod = new MethylationApp();
            } else {
                usage();
            }
            // The default locale is fixed to US before the product is launched.
            Locale.setDefault(Locale.US);
            ProductInfo.setInstance(prod);
            String ver = "2200";
            if (args.length > 1) {
                ver = args[1];
            }
            ProductInfo.setBuildVersion(ver);
            FrameworkLauncher.launch(ProductInfo.getInstance(), false);
        } else {
            usage();
        }
    }

    private void showFailure(RuntimeException ex) {
        // A null exception is ignored without any dialog.
        if (ex != null) {
            System.err.println(failureTitle);
            ex.printStackTrace();
            JFrame frame = createFrame();
            JOptionPane.showMessageDialog(parentFrame,
                    "Exception while updating. \n" + "Please, contact " + supportContact
                            + " attaching log.txt file", "Software Problem",
                    JOptionPane.ERROR_MESSAGE);
            frame.setVisible(false);
        }
    }

    private static void usage() {
        System.out.println("The paramenter values are: CGH | EXP | SOLO | METH");
        System.exit(-1);
    }

}
