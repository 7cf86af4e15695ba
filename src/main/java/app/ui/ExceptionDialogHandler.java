/*
 * Serves as the application's UI service: it turns uncaught exceptions into status-bar text,
 * message dialogs or a bug report, and it supplies the message, confirmation, input and HTML
 * dialogs that the rest of the program calls. handleException first rolls back any open file
 * transaction, then chooses a path by exception type. A single task field holds the running
 * StatusProgress from createStatusProgress until endTask, and isTaskActive and confirmClose read
 * it. The debug flag is static, so it is shared by every instance.
 */
package app.ui;

import app.util.AppException;
import app.util.ContextException;
import app.util.HtmlUtil;

import app.framework.FileTransaction;
import app.framework.ProductInfo;
import app.framework.SilentException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.io.EOFException;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jdesktop.swingx.JXDialog;
import org.jdesktop.swingx.JXFrame;

public class ExceptionDialogHandler extends ApplicationUi {

    /**
     * Static, so enableDebug and disableDebug act on every handler; it decides whether
     * AppException traces and printStackTraceIfDebug output are printed.
     */
    private static boolean debugMode = false;
    /**
     * Null whenever no task is running; createStatusProgress, endTask, isTaskActive and
     * confirmClose all depend on this.
     */
    private StatusProgress task;

    @Override
    public ProgressHandler getProgressMonitor() {
        return task;
    }

    public ExceptionDialogHandler() {
        // Each construction overwrites the inherited instance reference, so the handler built last
        // is the one registered there.
        instance = this;
    }

    public ExceptionDialogHandler(JFrame rootFrame) {
        frame = rootFrame;
        instance = this;
    }

    @Override
    public void showMessageLater(final Object message) {
        ButtonBar.runOnEventThread(new Runnable() {
            public void run() {
                showMessageDialog(getFrame(), message, ProductInfo.getProductNameStatic(), JOptionPane.PLAIN_MESSAGE);
            }
        });
    }

    @Override
    public void handleException(Thread thread, Throwable exception) {

        // The open file transaction is rolled back before any reporting or dialog.
        if (FileTransaction.getInstance() != null) {

            FileTransaction.getInstance().rollback();
        }

        if (exception instanceof AppException) {

            String message = ((AppException) exception).getDetail();

            // An AppException with an empty detail counts as a bug, unless its cause is an
            // EOFException; in that case it falls through and shows its empty detail like any
            // other message.
            if (message.length() == 0 && !(exception.getCause() instanceof EOFException)) {

                reportBug(thread, exception);

                return;
            }

            Throwable cause = exception.getCause();

            // IOException causes always have their trace printed, whether or not debug mode is on.
            if (cause != null && cause instanceof IOException) {

                cause.printStackTrace();
            }

            // Prints the full stack trace only in debug mode,
            // otherwise just the detail message of the AppException.
            if (debugMode) {
                
                exception.printStackTrace();

            } else {

                System.out.println("Completed: " + message);
            }

            // The status bar goes back to Ready before the message dialog is shown.
            getStatusBar().setStatus("Ready");
            
            // The check ignores case, so a detail such as "<HTML><b>x</b>" goes to the HTML dialog
            // and anything else goes to a plain message dialog.
            if (message.toLowerCase().startsWith("<html>")) {

                showHtmlMessage(message);

            } else {

                showMessage(message);
            }

        } else if (exception instanceof SilentException) {

            // Silent exceptions open no dialog: a non-empty message replaces the status text; a
            // null or empty one sets it back to Ready.
            String message = exception.getMessage();

            if (message != null && message.length() > 0) {

                getStatusBar().setStatus(message);

            } else {

                getStatusBar().setStatus("Ready");
            }

        } else if (!isKnownUiBug(exception)) {

            // Reached only for exceptions that are neither AppException nor SilentException and
            // that none of the isKnownUiBug checks matched.
            reportBug(thread, exception);
        }

        // Runs after the handling above, so any Error ends the process with status 1; for an
        // OutOfMemoryError that happens once the modal memory dialog has been closed.
        if (exception instanceof Error) {

            exception.printStackTrace();

            System.exit(1);
        }
    }

    /**
     * The modal HTML dialog's link opens through the hyperlink listener set up in createHtmlPane;
     * setVisible blocks here because styleDialog makes the dialog modal.
     */
    private void showMemoryShortage(OutOfMemoryError outOfMemoryError) {

        String message = ProductInfo.getProductNameStatic() +
                " is out of memory." +
                "<br>To get assistance click the link" +
                "<a href=http://vendor.example/faq/memory> How to increase memory allocation</a>";

        JXDialog dialog = createFrameDialog(frame, HtmlUtil.wrapHtml(message), "Memory Shortage");
        dialog.setVisible(true);

    }

    /**
     * Unwraps one level of cause for runtime exceptions other than ContextException, so a
     * RuntimeException wrapping an OutOfMemoryError still reaches the memory dialog. Anything else
     * prints a delimited trace with version and build to stderr, then shows the support dialog.
     */
    private void reportBug(Thread thread, Throwable exception) {

        if (!(exception instanceof ContextException) &&
                exception instanceof RuntimeException) {

            Throwable cause = exception.getCause();

            if (cause != null) {

                exception = cause;
            }
        }

        if (exception instanceof OutOfMemoryError) {

            showMemoryShortage((OutOfMemoryError) exception);

        } else {

            System.err.println("* START BUG TRACE *");
            System.err.println("Version " + ProductInfo.getMajorVersionStatic() + ", build " + ProductInfo.getBuildVersion());

            exception.printStackTrace();
            System.err.println("* END BUG TRACE *");

            // Flushed so the whole trace block is written out before the dialog appears.
            System.err.flush();

            showTextDialog("Unexpected exception was thrown.", "Software Problem Detected", true);
        }
    }

    /**
     * The checks short-circuit in order. Only the third has a side effect (it shows a support
     * message), and it runs only when the first two do not match.
     */
    private boolean isKnownUiBug(Throwable exception) {

        return isFilePaneRepaintError(exception) ||
                isCharsWidthError(exception) ||
                handleVistaIconError(exception);
    }

    /**
     * Matches a NullPointerException whose top frame is JComponent.repaint, called from the file
     * chooser's FilePane list-selection repaint. The stack must hold at least three frames, though
     * only the top two are compared.
     */
    private boolean isFilePaneRepaintError(Throwable exception) {

        if (!(exception instanceof NullPointerException)) {

            return false;
        }

        StackTraceElement[] stack = exception.getStackTrace();

        return stack.length > 2 && stack[0].getClassName().equals("javax.swing.JComponent") && stack[0].getMethodName().equals("repaint") &&
                stack[1].getClassName().equals("sun.swing.FilePane$2") && stack[1].getMethodName().equals("repaintListSelection");
    }

    /**
     * Matches an IndexOutOfBoundsException raised in FontDesignMetrics.charsWidth when it is
     * called from Utilities.getTabbedTextOffset, checking the top two frames.
     */
    private boolean isCharsWidthError(Throwable exception) {

        if (!(exception instanceof IndexOutOfBoundsException)) {

            return false;
        }

        StackTraceElement[] stack = exception.getStackTrace();

        return stack.length > 2 && stack[0].getClassName().equals("sun.font.FontDesignMetrics") && stack[0].getMethodName().equals("charsWidth") &&
                stack[1].getClassName().equals("javax.swing.text.Utilities") && stack[1].getMethodName().equals("getTabbedTextOffset");
    }

    /**
     * Unlike the other two checks, a match here also shows a dialog with the support address
     * before returning true, and returning true keeps the exception from being reported as a bug.
     */
    private boolean handleVistaIconError(Throwable exception) {

        if (!(exception instanceof IndexOutOfBoundsException)) {

            return false;
        }

        StackTraceElement[] stack = exception.getStackTrace();

        if (stack.length > 2 && stack[0].getClassName().equals("sun.awt.shell.Win32ShellFolder2") &&
                stack[0].getMethodName().equals("getFileChooserIcon") && stack[1].getClassName().equals("sun.awt.shell.Win32ShellFolderManager2") &&
                stack[1].getMethodName().equals("get")) {

            showMessageWithTitle(
                    "Contact " + ProductInfo.getSupportEmailAddress() + " and ask for\n" +
                            "Vista file chooser icon problem - bug 4680",
                    "Ask Support");

            return true;
        }

        return false;
    }

    @Override
    public void showTextDialog(String message, String title, boolean error) {

        // If the log.file.path property is unset, string concatenation puts the text "null" in the
        // path line.
        String logFile = System.getProperty("log.file.path");

        message += "\nPlease, send the file \n" + logFile + "\nto " + ProductInfo.getSupportEmailAddress();

        JTextArea text = new JTextArea(message);

        text.setEditable(false);
        text.setBackground(Color.GRAY.brighter().brighter());
        text.setBorder(BorderFactory.createLineBorder(Color.BLUE, 2));

        // The error flag only picks the dialog icon: ERROR_MESSAGE when true, INFORMATION_MESSAGE
        // when false.
        showMessageDialog(frame, text, title, error ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
    }

    public void showHtmlMessage(String message) {

        showHtmlDialogForFrame(frame, message, ProductInfo.getProductNameStatic(), true);
    }

    @Override
    public void showMessage(String message) {

        showMessageDialog(frame, message, ProductInfo.getProductNameStatic(), JOptionPane.PLAIN_MESSAGE);
    }

    @Override
    public void showErrorMessage(String message) {

        showMessageDialog(frame, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void showWarnings(String title, List<String> warnings) {

        // An empty list shows nothing; otherwise the warnings become an HTML list in a
        // non-blocking dialog, titled Warnings when title is null.
        if (warnings.isEmpty())
            return;
        String text = HtmlUtil.wrapHtml(HtmlUtil.toHtmlList(warnings));

        showHtmlDialog(text, (title != null) ? title : "Warnings", true);
    }

    @Override
    public void showMessageWithTitle(final Object message, String title) {

        showMessageDialog(getFrame(), message, title, JOptionPane.PLAIN_MESSAGE);
    }

    @Override
    public void showMessageOver(final Component component, final Object message, String title) {

        showMessageDialog(component, message, title, JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * String messages are split on newlines: more than ten lines (say a 12-line report) go into a
     * labeled text panel, while ten or fewer become a String[] that JOptionPane draws one element
     * per line. Other message objects pass through unchanged.
     */
    @Override
    public void showMessageDialog(final Component component, Object message, final String title, final int messageType) {

        if (message instanceof String) {

            String textMessage = (String) message;

            String[] segments = textMessage.split("\n");

            if (segments.length > 10) {

                message = DialogUtils.createLabeledTextPanel("", message.toString());

            } else {

                message = segments;
            }
        }

        // The anonymous Runnable below can only capture effectively final locals, and message is
        // reassigned above, so a final copy is needed.
        final Object finalMessage = message;

        ButtonBar.runOnEventThread(new Runnable() {
            public void run() {

                JOptionPane.showMessageDialog(component, finalMessage, title, messageType);
            }
        });
    }

    @Override
    public StatusProgress createStatusProgress(boolean blocking, boolean cancelable) {
        
        // Only one task at a time. Calling createStatusProgress again before endTask throws.
        if (task != null) {
            throw new IllegalStateException();
        }
        
        // The progress reports into the frame's status bar; blocking and cancelable are passed
        // straight to StatusProgress.
        task = new StatusProgress(getStatusBar(), blocking, cancelable);
        return task;
    }

    /**
     * Hands editable to the finished task, then clears the slot so createStatusProgress can be
     * called again; with no task it only leaves the slot null.
     */
    @Override
    public void endTask(boolean editable) {
        if (task != null) {
            task.setEditable(editable);
        }
        task = null;
    }

    @Override
    public boolean isTaskActive() {
        // True only while a task exists and is enabled.
        return null != task && task.isEnabled();
    }

    /**
     * Returns true only when no task is running and the user agrees to exit. With a task running
     * it asks about cancelling instead: Yes only enables the task and sets its text to Cancel
     * requested, and the method still returns false, so the window stays open.
     */
    @Override
    public boolean confirmClose() {

        if (task == null) {

            if (JOptionPane.showConfirmDialog(frame, "Do you want to exit?", "Confirm Closing",
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

                return true;
            }

            return false;
        }

        if (JOptionPane.showConfirmDialog(frame, "Do you want to cancel the execution?", "Confirm Canceling",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

            if (task != null) {

                task.setEnabled(true);
                task.setText("Cancel requested");
            }
        }

        return false;
    }

    private StatusBar getStatusBar() {

        // Both casts require frame to be a JXFrame whose root pane status bar is a StatusBar;
        // otherwise a ClassCastException is thrown.
        return (StatusBar) ((JXFrame) frame).getRootPaneExt().getStatusBar();
    }

    /**
     * Shows an option dialog with options[0] preselected, so options must not be empty, and
     * returns the chosen index, or JOptionPane.CLOSED_OPTION if the dialog is closed. The value is
     * read from the holder right after runOnEventThread, so it is only correct when that call has
     * run the dialog to completion.
     */
    @Override
    public int apply(final Object message, final String title, final Object[] options) {

        IntHolder answer = new IntHolder() {
            public void run() {

                value = JOptionPane.showOptionDialog(frame, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            }
        };

        ButtonBar.runOnEventThread(answer);

        return answer.value;
    }

    @Override
    public boolean matches(final String title, final String message) {

        IntHolder answer = new IntHolder() {
            public void run() {

                // The caller gets true only for YES_OPTION; No and closing the dialog both give
                // false.
                value = JOptionPane.showConfirmDialog(frame, message, title, JOptionPane.YES_NO_OPTION);
            }
        };

        ButtonBar.runOnEventThread(answer);

        return answer.value == JOptionPane.YES_OPTION;
    }

    @Override
    public String rewrite(final String title, final String message) {

        StringHolder answer = new StringHolder() {
            public void run() {

                // The title argument is passed as the prompt and message as the prefilled input
                // value; Cancel yields null.
                value = JOptionPane.showInputDialog(frame, title, message);
            }
        };

        ButtonBar.runOnEventThread(answer);
  
        return answer.value;
    }

    /**
     * Builds a frame holding component but does not show it. The frame takes the main frame's
     * icon, is sized from the width and height fractions through DialogUtils and is centered over
     * the main frame.
     */
    @Override
    public JFrame createFrame(JComponent component, float widthFraction, float heightFraction) {

        JFrame frame = new JFrame();

        frame.setIconImage(getFrame().getIconImage());
        frame.getContentPane().add(component);

        frame.setSize(DialogUtils.getClampedDialogSize(widthFraction, heightFraction));
        frame.setLocation(DialogUtils.getCenteredOverLocation(getFrame(), frame));

        return frame;
    }

    @Override
    public void printStackTraceIfDebug(Exception ex) {

        if (debugMode) {

            ex.printStackTrace();
        }
    }

    /**
     * Returns the previous state, so a caller can restore it afterwards with the matching enable
     * or disable call.
     */
    public static boolean enableDebug() {

        boolean debug = debugMode;

        debugMode = true;

        return debug;
    }

    public static boolean disableDebug() {

        boolean debug = debugMode;

        debugMode = false;

        return debug;
    }

    @Override
    public void showHtmlDialog(String html, String title, boolean nonBlocking) {

        JXDialog dialog = createFrameDialog(getFrame(), html, title);

        showDialog(dialog, nonBlocking);
    }

    @Override
    public void showHtmlDialogForFrame(Frame modalParent, String html, String title,
        boolean nonBlocking) {

        JXDialog dialog = createFrameDialog(modalParent, html, title);
        showDialog(dialog, nonBlocking);
    }

    @Override
    public void showHtmlDialogForDialog(Dialog modalParent, String html, String title,
        boolean nonBlocking) {

        JXDialog dialog = createModalDialog(modalParent, html, title);
        showDialog(dialog, nonBlocking);
    }

    /**
     * Every dialog reaching here is modal, so the blocking path waits in setVisible until the user
     * closes it, while nonBlocking defers setVisible with invokeLater and returns at once.
     */
    private void showDialog(final JXDialog dialog, boolean nonBlocking) {

        if (nonBlocking) {

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {

                    dialog.setVisible(true);
                }
            });

        } else {

            dialog.setVisible(true);
        }
    }

    private JXDialog createFrameDialog(Frame modalParent, String html, String title) {

        JComponent htmlPane = createHtmlPane(html);

        JXDialog dialog = newFrameDialog(modalParent, htmlPane);

        return styleDialog(dialog, title);
    }

    private JXDialog createModalDialog(Dialog modalParent, String html, String title) {

        JComponent htmlPane = createHtmlPane(html);

        JXDialog dialog = newDialogWrapper(modalParent, htmlPane);

        return styleDialog(dialog, title);
    }

    /**
     * Each HTML dialog is modal, disposed on close, sized through DialogUtils from the fractions
     * 0.6 and 0.25, and centered.
     */
    private JXDialog styleDialog(JXDialog dialog, String title) {

        dialog.setTitle(title);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setSize(DialogUtils.getClampedDialogSize(0.6f, 0.25));
        dialog.setLocation(DialogUtils.getCenteredLocation(dialog));
        dialog.setModal(true);

        return dialog;
    }

    private JScrollPane createHtmlPane(String html) {

        final JEditorPane pane = new JEditorPane("text/html", HtmlUtil.wrapHtml(html));
        pane.setEditable(false);
        // Moving the caret to 0 makes the scroll pane open at the top of the text rather than the
        // end.
        pane.setCaretPosition(0);

        pane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    BrowserLauncher.openUrl(e.getURL().toString());
                }
            }
        });

        return new JScrollPane(pane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    private JXDialog newFrameDialog(Frame modalParent, JComponent htmlPane) {

        return new JXDialog(modalParent, htmlPane);
    }

    private JXDialog newDialogWrapper(Dialog modalParent, JComponent htmlPane) {

        return new JXDialog(modalParent, htmlPane);
    }

    /**
     * Lets an anonymous Runnable pass a dialog result back through a field, since the Runnable
     * cannot assign the calling method's local variables.
     */
    private static abstract class IntHolder implements Runnable {

        int value;
    }

    private static abstract class StringHolder implements Runnable {

        String value;
    }
}
