/*
 * Implements TransferService on the local filesystem. Upload targets are relative paths that files
 * are copied to, and download sources are read as local file paths. Each upload or download builds
 * one task per item and hands the batch to a MultithreadService, with this object as the
 * completion callback, so the methods return before copying ends. Copy tasks share a
 * ProgressTracker that advances the progress field one step per finished task. I/O failures are
 * collected through logError instead of being thrown.
 */
package app.client.io;

import app.io.TextMapFile;
import bd.net.DownloadableItem;
import bd.net.MultithreadService;
import bd.net.Task;
import app.ui.InputField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Transfer service that copies files within the local filesystem.
 */
public class FileCopyService extends TransferService implements MultithreadService.Notifyable {
    /**
     * Size of the chunk each task reads and writes per loop.
     */
    private static int BUFFER_SIZE = 8192;
    private MultithreadService multithreadService;

    public FileCopyService() {
        super();
        multithreadService = new MultithreadService();
    }

    @Override
    public void upload(List<String> targets,
                       List<File> files,
                       InputField progressCallback) {

        clearErrors();

        // targets and files are paired by index, so files must have at least as many entries as
        // targets.
        List<Task> tasks = new ArrayList<Task>(targets.size());
        ProgressTracker progTracker = new ProgressTracker(progressCallback,
                targets.size());

        for (int n = 0; n < targets.size(); n++) {
            tasks.add(new FileCopyTask(targets.get(n),
                    files.get(n), progTracker));
        }

        multithreadService.addTasks(tasks, this);
    }

    /**
     * Upload files and corresponding metadata. Writes metadata files to
     * directory in the filesystem corresponding to target url.
     */
    @Override
    public void upload(List<String> targets,
                       List<File> files,
                       List<Map<String, Object>> metadata,
                       InputField progressCallback) {

        try {
            clearErrors();

            List<Task> tasks = new ArrayList<Task>(targets.size());
            // There is one progress step per file plus one per metadata map. For example, 3 files
            // with 2 maps give 5 steps, each worth 1/5.
            int buckets = targets.size();
            if (metadata != null) {
                buckets += metadata.size();
            }
            ProgressTracker progTracker = new ProgressTracker(progressCallback,
                    buckets);

            for (int n = 0; n < targets.size(); n++) {
                // write temp metadata file
                File tempMdFile = File.createTempFile("mdf", "");
                tempMdFile.deleteOnExit();
                boolean hasMetadata = metadata != null && n < metadata.size();
                if (hasMetadata) {
                    Map md = metadata.get(n);
                    TextMapFile.writeFile(tempMdFile, md);
                }

                tasks.add(new FileCopyTask(targets.get(n),
                        files.get(n), progTracker));

                if (hasMetadata) {
                    // Metadata is copied beside its file, under the target path plus "-metadata".
                    tasks.add(new FileCopyTask(targets.get(n) + "-metadata",
                            tempMdFile, progTracker));
                }
            }

            // A failure while creating or writing a temp file ends the loop before addTasks, so no
            // tasks are queued for this call and the error is only logged.
            multithreadService.addTasks(tasks, this);
        } catch (IOException e) {
            logError(e);
        }
    }

    @Override
    public void download(List<DownloadableItem> sources,
                         List<File> targets, InputField progressCallback) {
        clearErrors();
        List<Task> tasks = new ArrayList<Task>(sources.size());
        for (int n = 0; n < sources.size(); n++) {
            tasks.add(new UrlDownloadTask(
                    sources.get(n).url(), targets.get(n)));
        }
        multithreadService.addTasks(tasks, this);
    }

    @Override
    public void done() {
        System.err.println("Finished");
    }

    /**
     * Turns a '/'-separated relative path into a platform path and creates its parent directories.
     * The path must contain a separator; otherwise lastIndexOf gives -1 and substring throws. A
     * failed mkdirs is logged, but the File is still returned, so the later open fails.
     */
    private File prepareTarget(String fname) {
        String targetName = fname.replace('/', File.separatorChar);
        String dirPart = targetName.substring(0, targetName.lastIndexOf(File.separatorChar));
        File targetDir = new File(dirPart);

        // Tasks run on several threads, and locking on the service makes the exists check and
        // mkdirs one step across tasks.
        synchronized (this) {
            if (!targetDir.exists()) {
                if (!targetDir.mkdirs()) {
                    logError(new IOException("Unable to create directory "
                            + dirPart));
                }
            }
        }

        return new File(targetName);
    }

    public class FileCopyTask extends Task {

        private String relativePath;
        private File source;
        boolean finished;
        ProgressTracker tracker;

        FileCopyTask(String fname, File source, ProgressTracker c) {
            this.source = source;
            relativePath = fname;
            tracker = c;
        }

        @Override
        public boolean go() {
            FileInputStream in = null;
            FileOutputStream out = null;

            // An unreadable source throws before the target directory is prepared, so nothing is
            // created for it.
            try {
                in = new FileInputStream(source);
                File target = prepareTarget(relativePath);
                if (target == null) {
                    return false;
                }
                out = new FileOutputStream(target);

                byte[] bytes = new byte[BUFFER_SIZE];
                int n = 0;
                while ((n = in.read(bytes)) > 0) {
                    out.write(bytes, 0, n);
                }

                out.close();
            } catch (FileNotFoundException e) {
                logError(e);
                return false;
            } catch (IOException e) {
                logError(e);
                return false;
            } finally {
                // Progress is reported in finally, so a failed copy still advances the bar unless
                // closing the input fails, since that return comes first.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    logError(e);
                    return false;
                }

                if (tracker != null) {
                    tracker.reportProgress();
                }
            }

            return true;
        }
    }

    public class UrlDownloadTask extends Task {

        private String url;
        private File target;
        boolean cancelled;

        UrlDownloadTask(String url, File target) {
            this.url = url;
            this.target = target;
        }

        @Override
        public boolean go() {
            FileInputStream in = null;
            FileOutputStream out = null;

            // The source url is opened as a local file path, and no progress is reported for
            // downloads.
            try {
                in = new FileInputStream(new File(url));
                out = new FileOutputStream(target);

                byte[] bytes = new byte[BUFFER_SIZE];
                int n = 0;
                while ((n = in.read(bytes)) > 0) {
                    out.write(bytes, 0, n);
                }

                out.close();
            } catch (FileNotFoundException e) {
                logError(e);
                return false;
            } catch (IOException e) {
                logError(e);
                return false;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    logError(e);
                    return false;
                }
            }

            return true;
        }
    }

    private class ProgressTracker {

        int total;
        double completed;
        InputField callback;

        /**
         * Resets the field to 0 at once, on the calling thread.
         */
        ProgressTracker(InputField c, int total) {
            callback = c;
            this.total = total;
            completed = 0D;
            callback.setValue(completed);
        }

        /**
         * The counter is changed on the Swing event thread, so increments from worker threads run
         * one at a time there. With a total of 4, the third report sets 0.75.
         */
        public void reportProgress() {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    ++completed;
                    callback.setValue(completed / total);
                }
            });
        }
    }
}
