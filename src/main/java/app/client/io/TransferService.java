package app.client.io;

import bd.net.DownloadableItem;
import bd.net.ServiceException;
import app.ui.UiException;
import app.ui.InputField;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates data transfer functionality.
 */
public abstract class TransferService {
    /**
     * This is null until clearErrors runs. Subclasses call clearErrors at the start of each
     * transfer, before logError can add to the list.
     */
    private ArrayList<String> errors;

    /**
     * Upload file contents to server.
     * @param targets urls to which content is written
     * @param files files to upload; correspond to targets
     * @param progress progress display
     */
    public abstract void upload(List<String> targets,
            List<File> files, InputField progress) throws ServiceException, UiException;

    /**
     * Upload file contents and metadata to server.
     * @param targets urls to which contents are written
     * @param files files to upload; correspond to targets
     * @param metadata maps of metadata properties keys and values
     * @param progress progress display
     */
    public abstract void upload(List<String> targets,
                                List<File> files,
            List<Map<String, Object>> metadata, InputField progress) throws ServiceException, UiException;

    /**
     * Download file contents from server
     * @param sources items from which content is read
     * @param targets destination files
     * @param progress progress display
     * @throws ServiceException
     */
    public abstract void download(List<DownloadableItem> sources,
            List<File> targets, InputField progress)
            throws ServiceException;

    /**
     * Download file contents from server, writing to temporary file.
     * The temp files are deleted when the jvm terminates.
     * @param sources items from which content is read
     * @param progress progress display
     * @return temp files
     * @throws ServiceException
     */
    public List<File> downloadToTempFiles(List<DownloadableItem> sources,
            InputField progress)
            throws ServiceException {

        // One temp file is made per source, all before download starts. A creation failure
        // therefore aborts before any transfer.
        List<File> targets = new ArrayList<File>(sources.size());
        try {
            for (int n = 0; n < sources.size(); n++) {
                File f = File.createTempFile("ncnf", "ncnf");
                // Deletion happens only at normal JVM exit.
                f.deleteOnExit();
                targets.add(f);
            }
        } catch (IOException e) {
            throw new ServiceException(e);
        }
        // Targets correspond to sources by index.
        download(sources, targets, progress);
        return targets;
    }

    /**
     * Only the message is kept in the list. The stack trace goes to stderr.
     */
    protected void logError(IOException e) {
        e.printStackTrace();
        errors.add(e.getMessage());
    }

    /**
     * Report IOExceptions logged during transfer session
     * @return list of error messages
     */
    public List<String> getErrors() {
        // This returns the live list, not a copy. It is null if no transfer has run yet.
        return errors;
    }

    protected void clearErrors() {
        // The list is replaced rather than emptied, so a list returned earlier by getErrors keeps
        // the previous session's messages.
        this.errors = new ArrayList<String>();
    }
}
