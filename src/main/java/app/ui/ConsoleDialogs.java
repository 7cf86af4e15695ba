/*
 * Presents the application's messages and questions on the console: text goes to standard output
 * and answers are read from standard input. Constructing an instance also stores it in the
 * inherited shared `instance` field. Yes/no questions need interactive mode, and text edits fall
 * back to the old value on empty input. Exception handling first rolls back any active file
 * transaction, then reports according to the exception type, and ends the process on an Error.
 * Methods for frames, task progress and action choices throw UnsupportedOperationException, and
 * showTextDialog prints nothing.
 */
package app.ui;

import app.framework.FileTransaction;
import app.framework.SilentException;
import app.util.AppException;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class ConsoleDialogs extends ApplicationUi {

    /**
     * When false, matches cannot ask the user and throws instead of reading standard input.
     */
    private boolean interactive;
    
    /**
     * Controls whether stack traces are printed for exceptions that carry a detail and in
     * printStackTraceIfDebug.
     */
    private static boolean verbose = false;
    
    public ConsoleDialogs(boolean interactive) {
        this.interactive = interactive;
        // The most recently constructed instance replaces any earlier one as the shared instance.
        instance = this;
    }
    
    @Override
    public void showMessageLater(Object message) {
        print(message);
    }

    @Override
    public boolean matches(String title, String message) {
        printTitle(title);
        print(message + " (Y/N");
        if (interactive) {
            String s = "";
            // Asks again until the answer is exactly one character, Y or N in either case, so
            // "yes" or an empty line repeats the prompt.
            while (s.length() != 1 || !"Y".equalsIgnoreCase(s) && !"N".equalsIgnoreCase(s)) {
                s = readLine();
            }
            return "Y".equalsIgnoreCase(s);
        } else {
            // With no user to answer there is no default, so the caller gets an exception.
            throw new IllegalStateException();
        }
    }

    @Override
    public void handleException(Thread thread, Throwable t) {
        // The rollback runs before any reporting, so partial file changes are undone whatever kind
        // of throwable arrived.
        if (FileTransaction.getInstance() != null) {
            FileTransaction.getInstance().rollback();
        }
        if (t instanceof AppException) {
            String detail = ((AppException) t).getDetail();
            // An empty detail is treated like an unexpected failure: the stack trace is printed
            // and the method returns before the Error check below.
            if (detail.length() == 0) {
                logException(thread, t);
                return;
            } else {
                if (verbose) {
                    t.printStackTrace();
                } else {
                    // Without verbose output the detail is printed twice: here and again through
                    // showMessage.
                    System.out.println("Completed: " + detail);
                }
                showMessage(detail);
            }
        } else if (t instanceof SilentException) {
            // SilentException output is limited to its message, and null or empty messages print
            // nothing.
            String message = t.getMessage();
            if (message != null && message.length() > 0) {
                print(message);
            }
        } else if (!isIgnored(t)) {
            logException(thread, t);
        }
        // For an Error the trace is printed again and the JVM exits with status 1.
        if (t instanceof Error) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    private void logException(Thread thread, Throwable t) {
        t.printStackTrace();
    }

    private boolean isIgnored(Throwable t) {
        return false;
    }

    @Override
    public void showTextDialog(String message, String title, boolean error) {
    }

    @Override
    public StatusProgress createStatusProgress(boolean blocking, boolean cancelable) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void endTask(boolean success) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isTaskActive() {
        return true;
    }

    @Override
    public void showMessage(String status) {
        print(status);
    }

    @Override
    public void showMessageDialog(Component frame, Object message, String title, int type) {
        showMessageWithTitle(message.toString(), title);
    }

    @Override
    public void showMessageWithTitle(Object message, String title) {
        printTitle(title);
        print(message);
    }

    @Override
    public void showMessageOver(Component parent, Object message, String title) {
        showMessageWithTitle(message, title);
    }

    @Override
    public void showErrorMessage(String message) {
        print("Error: " + message);
    }

    @Override
    public void showWarnings(String sourceTitle, List<String> warnings) {
        if (sourceTitle != null) {
            print(sourceTitle);
        }
        // Warnings are numbered from 1, so the second entry prints as "W 2 " followed by its text.
        for (int i = 0; i < warnings.size(); i++) {
            print("W " + (i + 1) + " " + warnings.get(i));
        }
    }

    @Override
    public int apply(Object parentPage, String message, Object[] actions) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public JFrame createFrame(final JComponent content, float widthFactor, float heightFactor) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void printStackTraceIfDebug(Exception e) {
        if (verbose) {
            e.printStackTrace();
        }
    }

    @Override
    public String rewrite(String title, String str) {
        print(title);
        String s = readLine();
        if (s != null && s.length() != 0) {
            return s;
        } else {
            return str;
        }
    }

    @Override
    public void showHtmlDialog(String text, String title, boolean isEdit) {
        System.out.println("Title: " + title);
        System.out.println("Message: " + text);
    }

    @Override
    public void showHtmlDialogForFrame(Frame parent, String text, String title, boolean isEdit) {
        showHtmlDialog(text, title, isEdit);
    }

    @Override
    public void showHtmlDialogForDialog(Dialog parent, String text, String title, boolean isEdit) {
        showHtmlDialog(text, title, isEdit);
    }

    @Override
    public boolean confirmClose() {
        return false;
    }

    @Override
    public ProgressHandler getProgressMonitor() {
        return null;
    }

    private static void print(Object message) {
        System.out.println(message);
    }

    private static void printTitle(String title) {
        print("Title: " + title);
    }

    /**
     * A single read of at most 50 bytes, so longer input is left for the next call; the bytes are
     * decoded with the platform charset.
     */
    private static String readLine() {
        try {
            byte[] b = new byte[50];
            int len = System.in.read(b);
            // A result of -1 means end of input, reported to callers as null.
            if (len <= 0) {
                return null;
            } else {
                // drop the line terminator typed with the answer
                return new String(b, 0, len).trim();
            }
        } catch (IOException e) {
            // The IOException is wrapped so callers need not declare it.
            throw new RuntimeException(e);
        }
    }
}
