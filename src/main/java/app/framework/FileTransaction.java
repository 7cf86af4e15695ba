/*
 * Routes file writes through one process-wide transaction. Each stream or writer opened through it
 * writes to a temporary sibling of the target file, and readers opened through it see that
 * temporary content for files already opened for writing. commit first checks that every target
 * can be written, asking the user through dialogs to retry or give up. If all pass, it replaces
 * each target with its temp file; otherwise rollback deletes the temp files. Only one instance can
 * be active: create and start throw while one exists, and commit or rollback clear it so the next
 * transaction can begin.
 */
package app.framework;

import app.ui.ApplicationUi;
import app.util.AppException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

/**
 * Manager of file transaction
 */
public class FileTransaction {

    /**
     * Button label for the retry choice in the canWrite dialog. Retrying depends only on the
     * answer not being index 1.
     */
    private static final String OK_OPTION = "OK";

    private static final String CANCEL_OPTION = "Cancel";

    /**
     * Maps each target file to its temp entry. Opening the same target again replaces the entry
     * and reopens the same temp path, since tempFileFor is deterministic.
     */
    private HashMap<File, StreamEntry> streams = new HashMap<File, StreamEntry>();
    private HashMap<File, WriterEntry> writers = new HashMap<File, WriterEntry>();

    /**
     * The active transaction, or null when none is running. The static openXOrDefault helpers
     * check this to decide whether to redirect reads.
     */
    private static FileTransaction instance;

    private String operationName;

    public static FileTransaction create() {
        // Allows only one transaction at a time. A second create before commit or rollback throws
        // IllegalStateException.
        if (instance != null) throw new IllegalStateException();
        instance = new FileTransaction();
        return instance;
    }

    /**
     * Same as create, but also records the operation name shown in the confirmation dialogs.
     */
    public static FileTransaction start(String operationName) {
        create();
        instance.operationName = operationName;
        return instance;
    }

    public static FileTransaction getInstance() {
        return instance;
    }

    private FileTransaction() {
    }

    /**
     * Open a stream in context of the transaction
     *
     * @param g - file to process
     * @return actual stream for writing. Stream writes to temporary file at first
     */
    public FileOutputStream openStream(File g) {
        // The entry constructor creates and opens the temp file immediately, so the real file is
        // untouched until commit.
        StreamEntry entry = new StreamEntry(g);
        streams.put(g, entry);
        return entry.stream;
    }

    /**
     * Open writer in context of the transaction
     *
     * @param f - file to process
     * @return the writer, which writes on temp file at first.
     */
    public FileWriter openWriter(File f) {
        WriterEntry entry = new WriterEntry(f);
        writers.put(f, entry);
        return entry.writer;
    }

    public FileReader openReader(File f) {
        try {
            // Streams are checked before writers, so if a file was opened both ways, reads come
            // from the stream's temp file.
            if (streams.containsKey(f)) {
                return new FileReader(streams.get(f).file);
            } else if (writers.containsKey(f)) {
                return new FileReader(writers.get(f).file);
            } else {
                return new FileReader(f);
            }
        } catch (IOException e) {
            throw new TransactionException(e);
        }
    }

    /**
     * Open reader in context of the file transaction if it is present or just return regular reader
     */
    public static FileReader openReaderOrDefault(File file) {
        // Without an active transaction this falls back to a plain reader of the real file.
        if (instance != null) return instance.openReader(file);
        try {
            return new FileReader(file);
        } catch (IOException e) {
            throw new TransactionException(e);
        }
    }

    public FileInputStream openInputStream(File file) {
        try {
            if (streams.containsKey(file)) {
                return new FileInputStream(streams.get(file).file);
            } else if (writers.containsKey(file)) {
                return new FileInputStream(writers.get(file).file);
            } else {
                return new FileInputStream(file);
            }
        } catch (IOException e) {
            throw new TransactionException(e);
        }
    }

    public static FileInputStream openInputStreamOrDefault(File file) {
        if (instance != null) return instance.openInputStream(file);
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new TransactionException(e);
        }
    }

    /**
     * Commit transaction
     */
    public void commit() {
        // Either every opened file is replaced or none is. There is no partial commit path here.
        if (canCommit())
            commitAll();
        else
            rollback();
    }

    /**
     * Loops until every target passes canWrite, or until the user confirms discarding. Answer 0
     * ("Yes") returns false, which leads to rollback; any other answer repeats all checks from the
     * start.
     */
    private boolean canCommit() {
        while (true) {
            boolean res = true;
            // With no files opened, res stays true and commit proceeds immediately.
            for (File file : streams.keySet()) {
                res = canWrite(file);
                if (!res) {
                    break;
                }
            }

            if (res) {
                for (File file : writers.keySet()) {
                    res = canWrite(file);
                    if (!res) {
                        break;
                    }
                }
            }

            if (!res) {

                int answer = ApplicationUi.getInstance().showOptionDialog("Are you sure not to save the results of operation " + getOperationName() + "?",
                        "Confirm Canceling",
                        new String[]{"Yes", "No"});
                if (answer == 0) return false;
            } else return true;
        }
    }

    //commit all files
    private void commitAll() {
        // Guards against committing after the transaction was already finalized.
        checkActive();

        for (File f : streams.keySet()) {
            replaceFile(streams.get(f).file, f);
        }


        for (File f : writers.keySet()) {
            replaceFile(writers.get(f).file, f);
        }

        // Clearing the singleton lets a new transaction be created.
        instance = null;
    }


    private boolean canWrite(File file) {
        // A target that does not exist yet needs no access test and counts as writable.
        if (!file.exists()) return true;

        boolean writable = false;
        while (true) {
            try {
                // Opening in append mode and closing at once probes for a lock without truncating
                // the existing content.
                new FileOutputStream(file, true).close();
                writable = true;
            } catch (FileNotFoundException fe) {
                System.err.println(fe.getMessage());
            } catch (IOException e) {
                throw new AppException(e, "Problem in testing of file access");
            }
            if (writable) {
                return true;
            }
            int answer = ApplicationUi.getInstance().showOptionDialog("Unable to modify file " + file.getAbsolutePath() + "\n" +
                    " Some other application is using the file.\n" +
                    " To save data close that application and click " + OK_OPTION + "\n" +
                    "Clicking " + CANCEL_OPTION + " will discard the results of operation " + getOperationName(),
                    "Unable to write",
                    new String[]{OK_OPTION, CANCEL_OPTION});
            //any answer other than Cancel (index 1) retries
            if (answer == 1) return false;
        }
    }

    private String getOperationName() {
        return operationName == null ? "" : operationName;
    }

    /**
     * Places the temp file in the target's own directory, named with a fixed prefix followed by
     * the target's name. For example, data/a.txt gets a sibling in data, so renameTo stays within
     * one directory.
     */
    private static File tempFileFor(File f) {
        File dir = f.getParentFile();
        String name = "NexusTemp" + f.getName();
        return new File(dir, name);
    }

    /**
     * Deletes the old target, showing the error dialog after each failed attempt until delete
     * succeeds. Only then is the temp file renamed into place; a failed rename throws
     * AppException.
     */
    private void replaceFile(File src, File dest) {
        if (dest.exists())
            while (!dest.delete()) {
                ApplicationUi.getInstance().showError("Unable to save file " + dest.getAbsolutePath() + "\n" +
                        "The file is in use by some application",
                        "Unable to Save");
            }


        if (!src.renameTo(dest)) {
            throw new AppException("Rename to " + dest.getPath() + " failed");
        }
    }

    /**
     * Break transaction, without making any changes to files
     */
    public void rollback() {
        // Only temp files are deleted; the real targets are never touched here.
        checkActive();

        try {
            for (File file : streams.keySet()) {
                streams.get(file).file.delete();
            }

            for (File file : writers.keySet()) {
                writers.get(file).file.delete();
            }
        } finally {
            // The finally block clears the singleton even if a delete throws, so a new transaction
            // can always start afterwards.
            instance = null;
        }
    }

    private void checkActive() {
        if (instance == null)
            throw new TransactionException("Already finalized");
    }

    public String toString() {
        return "Consistency: " +
                "streams - " + streams.keySet() + " writerers - " + writers.keySet();
    }

    /**
     * Pairs a temp file with its open writer. Open failures are wrapped in TransactionException.
     */
    private static class WriterEntry {
        File file;
        FileWriter writer;

        private WriterEntry(File f) {
            try {
                file = tempFileFor(f);
                writer = new FileWriter(file);
            } catch (IOException e) {
                throw new TransactionException(e);
            }
        }
    }

    /**
     * Same as WriterEntry, but for byte streams; open failures are wrapped in AppException
     * instead.
     */
    private static class StreamEntry {
        File file;
        FileOutputStream stream;

        private StreamEntry(File f) {
            try {
                file = tempFileFor(f);
                stream = new FileOutputStream(file);
            } catch (IOException e) {
                throw new AppException(e);
            }
        }
    }

    /**
     * Unchecked wrapper for I/O failures in this class. Its constructors are private, so only
     * FileTransaction creates it.
     */
    public static class TransactionException extends RuntimeException {
        private TransactionException(IOException e) {
            super(e);
        }

        private TransactionException(String message) {
            super(message);

        }


    }
}
