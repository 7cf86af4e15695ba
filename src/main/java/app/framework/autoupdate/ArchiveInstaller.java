package app.framework.autoupdate;

import app.ui.InputField;
import app.ui.ProgressDialog;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.Timer;

/**
 * Backs up the files that an update archive replaces and unzips the archive, showing the progress
 * either in a progress field or in a progress dialog.
 */
public class ArchiveInstaller {
    private static final int TIMER_DELAY_MS = 1000;

    private ProgressDialog progressDialog;
    private UpdateDownloader downloader;

    private Timer timer;
    private boolean cancelled;
    private Frame owner;
    private InputField progress;

    static boolean verbose = true;

    private static void logDebug(String mesg) {
        System.err.println(mesg);
    }

    private static void printMessage(String mesg) {
        System.err.print(mesg);
        System.err.flush();
    }

    public ArchiveInstaller(Frame hostFrame, InputField field) {
        this.owner = hostFrame;
        progress = field;
    }

    /**
     * Resolves the entry against the canonical base and accepts only the base itself or paths
     * below it. For base /opt/app, "lib/a.jar" becomes /opt/app/lib/a.jar and is accepted, while
     * "../x" becomes /opt/x and is rejected. The trailing separator keeps /opt/app2 from matching
     * /opt/app.
     */
    private static boolean isWithin(String basePath, String entryName) throws IOException {
        File base = new File(basePath).getCanonicalFile();
        String target = new File(base, entryName).getCanonicalPath();
        String root = base.getPath();
        String prefix = root.endsWith(File.separator) ? root : root + File.separator;
        return target.equals(root) || target.startsWith(prefix);
    }

    /**
     * With a progress field, the downloader runs on the calling thread and the timer only updates
     * the field. Without one, a modal progress dialog blocks this thread until the timer listener
     * disposes it.
     */
    private void runWithProgress(String helpMessage) {
        if (progress != null) {
            timer = new Timer(TIMER_DELAY_MS, new ProgressTimerListener());
            timer.start();
            downloader.run();
        } else {
            // cancelled is only ever set to true by the timer listener, so it is cleared before
            // each dialog run.
            cancelled = false;
            progressDialog = new ProgressDialog(
                    owner, 0, downloader.getCount(), helpMessage, true);
            progressDialog.setTitle(helpMessage);
            timer = new Timer(TIMER_DELAY_MS, new ProgressTimerListener());
            timer.start();
            downloader.reset();
            // The dialog is hidden before it is made modal and shown again, so the final
            // setVisible(true) blocks until the run ends.
            progressDialog.setVisible(false);
            progressDialog.setModal(true);
            progressDialog.setVisible(true);
        }
   }

    /**
     * Sequentially copies all the files in the input array to output destinations and returns
     * true if the user cancelled the process.
     * 
     * @param pathTokens
     *            list of file names to be copied, in the same order as the dest list
     * @param destList
     *            list of destination paths
     */
    private boolean copyFiles(File[] pathTokens, String[] destList, int filesSize,
            String helpMessage) throws IOException {

        downloader = new UpdateDownloader(pathTokens, destList, filesSize);
        runWithProgress(helpMessage);
        // In field mode cancelled is never set, so this returns false for a new installer.
        return cancelled;
    }

    /**
     * Sequentially unzips all the files in the input (zip) file to the installationPath and returns
     * true if the user cancelled the process.
     * 
     * @param archivedFile
     *            archived file object
     * @param installationPath
     *            the path to the destination files
     */
    private boolean extractArchive(ZipFile archivedFile, String installationPath, int filesSize,
            String helpMessage) throws IOException {
        downloader = new UpdateDownloader(archivedFile, installationPath, filesSize);
        runWithProgress(helpMessage);
        return cancelled;
    }

    /**
     * Copies the files listed in the archive that exist under sourcePath to destPath. Returns true
     * if the backup was cancelled by the user.
     */

    public static boolean backupArchive(String archiveName, String sourcePath, String destPath,
                                 Frame owner, InputField progress) throws IOException {
        ZipFile zipFile = new ZipFile(archiveName);
        int filesSize = 0;
        ArrayList<File> sourceList = new ArrayList<File>();
        ArrayList<String> destList = new ArrayList<String>();
        int index = 0;
        Enumeration entries = zipFile.entries();
        while (entries != null && entries.hasMoreElements()) {
            ZipEntry archivedFile = (ZipEntry) entries.nextElement();
            if (!archivedFile.isDirectory()) {
                String fileName = archivedFile.getName();
                if (verbose) {
                    logDebug(fileName);
                }
                // Each entry must resolve inside both the source and the backup directory.
                // Otherwise the whole backup is refused before anything is copied.
                if (!isWithin(sourcePath, fileName) || !isWithin(destPath, fileName)) {
                    zipFile.close();
                    throw new IOException("Archive entry outside of target directory: " + fileName);
                }
                File currFile = new File(sourcePath + File.separator + fileName);
                // Entries with no existing file are new files and need no backup.
                if (!currFile.exists()) {
                    continue;
                }
                sourceList.add(currFile);
                destList.add(destPath + File.separator + fileName);
                // File lengths are summed and truncated to int, so totals beyond Integer.MAX_VALUE
                // wrap.
                filesSize = (int) (filesSize + sourceList.get(index).length());
                index++;
                File destDir = new File(destPath);
                if (!destDir.exists()) {
                    // The backup directory is created only once a file needs backing up. mkdir
                    // creates just the last path level.
                    destDir.mkdir();
                }
            }
        }
        String[] destListArr = new String[destList.size()];
        File[] sourceListArr = new File[sourceList.size()];
        for (int i = 0; i < sourceListArr.length; i++) {
            destListArr[i] = destList.get(i);
            sourceListArr[i] = sourceList.get(i);
        }
        zipFile.close();
        return new ArchiveInstaller(owner, progress).copyFiles(sourceListArr, destListArr, filesSize,
                "Backing up files");
    }
    /**
     * Unzip the files listed of the archive to installation path 
     */
    public boolean unzipArchive(String archiveName, String installationPath, Window owner)
            throws IOException {
        ZipFile archivedFile = new ZipFile(archiveName);
        try {
            // calculate the total size of the archived entry (of all files)
            int filesSize = 0;
            Enumeration enumEntries = archivedFile.entries();
            while (enumEntries != null && enumEntries.hasMoreElements()) {
                ZipEntry currEntry = (ZipEntry) enumEntries.nextElement();
                // Every entry, directories included, is checked before extraction starts, so one
                // bad entry aborts without writing any file.
                if (!isWithin(installationPath, currEntry.getName())) {
                    throw new IOException("Archive entry outside of target directory: "
                            + currEntry.getName());
                }
                // need to protect from the size of -1
                int entrySize = (int) currEntry.getCompressedSize(); 
                if (currEntry.isDirectory()) {
                    continue;
                }
                // The compressed size is -1 when unknown. Unknown or zero sizes count as 1 so each
                // file still adds to the total: files of 100, -1 and 0 bytes give 102.
                if (entrySize <= 0) {
                    entrySize = 1;
                }
                filesSize = filesSize + entrySize;
            }
            return extractArchive(archivedFile, installationPath, filesSize,
                    "Unzipping Files " + installationPath);
        } finally {
            if (archivedFile != null) {
                archivedFile.close();
            }
        }
    }

    private class ProgressTimerListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent ev) {
            if (progress != null) {
                // In field mode, an editable field or a finished downloader ends the run.
                // Otherwise the field shows progress divided by count, so 250 of 1000 gives 0.25.
                if (progress.isEditable() || downloader.isDone()) {
                    downloader.advance();
                    timer.stop();
                    Toolkit.getDefaultToolkit().beep();
                }  else {
                    double value = downloader.getProgress(); 
                    double count = downloader.getCount();
                    double percentage =  value / count;
                    progress.setValue(percentage);
                }
            } else {
                // In dialog mode, a dialog that stops running before the downloader is done means
                // the user cancelled.
                if (progressDialog.isRunning() && !downloader.isDone()) {
                    progressDialog.setProgress(downloader.getProgress());
                } else {
                    progressDialog.dispose();
                    downloader.advance();
                    Toolkit.getDefaultToolkit().beep();
                    timer.stop();
                    // If the user pressed the 'Cancel' button.
                    if (!progressDialog.isRunning()) {
                        cancelled = true;
                    }
                }
            }
        }
    }
}
