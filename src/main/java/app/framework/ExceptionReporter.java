/*
 * Reports uncaught throwables from threads it is installed on. uncaughtException guards against
 * reentry per thread, exits on most Errors and passes Exceptions to handleException.
 * handleException rolls back the current file transaction, then shows AppException detail as a
 * dialog, turns SilentException into a status update, skips known Swing and font traces, and
 * reports anything else as unexpected. Dialogs go through showMessageDialog, which shapes the
 * message by its length.
 */
package app.framework;

import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.util.AppException;

import java.awt.Color;
import java.awt.Window;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * Reports unhandled exceptions.
 */


public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

	/**
	 * Owner for every dialog this class shows; null leaves JOptionPane to use its default frame.
	 */
	public static Window parentWindow = null;

	/**
	 * When set, AppException reports print their stack trace instead of a one-line completion
	 * message.
	 */
	public static boolean verbose = false;

	/**
	 * Threads whose report is in progress; a second throwable from one of them is only printed.
	 */
	private Set<Thread> activeThreads = new HashSet<Thread>();

	private void printStackTrace(Throwable t) {
		t.printStackTrace();
	}

	/**
	 * Reports an unhandled exception
	 *
	 * @param t a Throwable
	 */
	public void uncaughtException(Thread thread, Throwable t) {

		if(activeThreads.contains(thread)){
			t.printStackTrace();
			return;
		}
		activeThreads.add(thread);
		thread.setUncaughtExceptionHandler(null); // avoid re-entering this handler while reporting
		try {
			if (t instanceof Error) {
				if (t instanceof InternalError) { // Win32 file chooser crash
					StackTraceElement[] st = t.getStackTrace();
					if (st.length > 2 && st[0].getClassName().equals("sun.awt.shell.Win32ShellFolder2$4") &&
							st[0].getMethodName().equals("call") &&
							st[1].getClassName().equals("sun.awt.shell.Win32ShellFolder2$4") &&
							st[1].getMethodName().equals("call")) {
						showDialog("Java file chooser causes a crash when selecting a shortcut from its combo box.\n" +
								"The file chooser is now unusable. Please close chooser with cancel and\n" +
								"refrain from selecting a shortcut from the combo box.", "Internal Java Error", JOptionPane.INFORMATION_MESSAGE);
						return;
					}
				}

				// Errors other than the recognised chooser crash are printed and end the process
				// with status -1.
				printStackTrace(t);
				// Others errors can't be recovered from
				Thread.currentThread().setUncaughtExceptionHandler(null);
				System.exit(-1);
			}
			handleException((Exception) t);
		} finally {
			// Runs on both returns, so the thread gets this handler back after each report.
			activeThreads.remove(thread);
			thread.setUncaughtExceptionHandler(this);
		}
	}

	/**
	 * Does nothing here; subclasses can override it to display the status texts.
	 */
	protected void showStatus(String status) {
	}

	private void showDialog(Object message, String title, int messageType) {
		showMessageDialog(parentWindow, message, title, messageType);
	}

	static final int MAX_LINE_WIDTH = 640;
	
	public static void showMessageDialog(final Window parent, Object message, final String title, final int messageType) {
		if (message instanceof String) {
			String s = message.toString();
			if (s.startsWith("<html>")) {
				message = s;
			} else {
				String[] lines = ((String) message).split("\n");
				// More than 10 lines go to a labeled text panel. A single line is wrapped in a
				// fixed-width HTML block when its rendered width exceeds MAX_LINE_WIDTH. Two to 10
				// lines are passed as a String array, which JOptionPane shows one element per row.
				if (lines.length > 10) {
					message = DialogUtils.createLabeledTextPanel("", message.toString());
				} else
					if(lines.length == 1){
						JLabel testLabel = new JLabel();
						testLabel.setText(s);
						// Measured with a throwaway label: a line rendering 900 pixels wide
						// becomes HTML in a 640-pixel div, with angle brackets escaped so the text
						// is not read as markup.
						if (testLabel.getPreferredSize().width > MAX_LINE_WIDTH) {
							s = "<html><div width='" + MAX_LINE_WIDTH +"'>" + s.replace("<", "&lt;").replace(">", "&gt;") + "</div></html>";
						}
						message = s;
					}
					else{
						message = lines;
					}
			}
		}
		final Object finalMessage = message;
		ButtonBar.runOnEdt(new Runnable(){
			public void run(){
				JOptionPane.showMessageDialog(parent, finalMessage, title, messageType);
			}
		});
	}

	private void showTextAreaDialog(String reason, String title, boolean isError) {

		String finalLogName = System.getProperty("log.file.path");
		StringBuffer sb = new StringBuffer(reason);
		sb.append("\nPlease, send the file \n").append(finalLogName).append("\nto support@company.example");
		
		JTextArea area = new JTextArea(sb.toString());
		area.setEditable(false);
		area.setBackground(Color.GRAY.brighter().brighter());
		area.setBorder(BorderFactory.createLineBorder(Color.BLUE,2));
		showDialog(area, title, isError ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
	}

	private void handleException(Exception e) {

		// The current file transaction, if any, is rolled back before any reporting.
		if(FileTransaction.getInstance() != null)
			FileTransaction.getInstance().rollback( );


		// identify the exception

		if (e.getClass().getName().equals(AppException.class.getName())) {
			// The match above is on the exact class name, so subclasses of AppException skip this
			// branch and end in the later checks.
			AppException ae = (AppException) e;
			String message = ae.getDetail();

			if(message.length() == 0){ // no detail: report as unexpected
				reportUnexpected(e);
				return;
			}

			Throwable cause = e.getCause();
			if(cause != null && cause instanceof IOException){
				printStackTrace(cause);
			}
			if (verbose) {
				printStackTrace(ae);
			} else {
				System.out.println("Completed: " + message);
			}
			showStatus("Ready");
			showDialog(message, ButtonBar.getDialogTitle(parentWindow), JOptionPane.INFORMATION_MESSAGE);

		} else if (e instanceof SilentException) {
			// no dialog, only the status is updated
			System.err.println("Swallowed " + e.getMessage());
			// A non-empty message becomes the status text; otherwise the status is reset to Ready.
			String msg = e.getMessage();
			if (msg != null && msg.length() > 0) {
				showStatus(msg);
			} else {
				showStatus("Ready");
			}
		} else if (isIgnorable(e)){

		} else {
			reportUnexpected(e);
		}

	}

	/**
	 * Prints the trace between START and END markers on stderr, then shows an error dialog
	 * pointing the user to the log file.
	 */
	private void reportUnexpected(Exception e) {
		System.err.println("* START BUG TRACE *");

		printStackTrace(e);
		System.err.println("* END BUG TRACE *");
		System.err.flush();
		showTextAreaDialog("Unexpected exception was thrown.", "Software Problem Detected", true);

	}

	private void reportBugTrace( Throwable t) {
		System.err.println("* START BUG TRACE *");

		printStackTrace(t);
		System.err.println("* END BUG TRACE *");
		System.err.flush();
	}

	/**
	 * Checks the three known stack shapes in order; only the last one shows a dialog.
	 */
	private boolean isIgnorable(Throwable t) {
		return isRepaintNpe(t) || isFontIndexError(t) || isVistaIconError(t);
	}

	/**
	 * Each of these checks requires more than two frames and compares the top two frames' class
	 * and method names exactly.
	 */
	private boolean isRepaintNpe(Throwable t) {
		if (!(t instanceof NullPointerException)) {
			return false;
		}
		StackTraceElement[] st = t.getStackTrace();
		return st.length > 2 && st[0].getClassName().equals("javax.swing.JComponent") &&
				st[0].getMethodName().equals("repaint") &&
				st[1].getClassName().equals("sun.swing.FilePane$2") &&
				st[1].getMethodName().equals("repaintListSelection");
	}


	private boolean isFontIndexError(Throwable t) {
		if (!(t instanceof IndexOutOfBoundsException)) {
			return false;
		}
		StackTraceElement[] st = t.getStackTrace();
		return st.length > 2 && st[0].getClassName().equals("sun.font.FontDesignMetrics") &&
				st[0].getMethodName().equals("charsWidth") &&
				st[1].getClassName().equals("javax.swing.text.Utilities") &&
				st[1].getMethodName().equals("getTabbedTextOffset");
	}


	// Workaround for the Vista file chooser icon error
	private boolean isVistaIconError( Throwable t) {
		if (!(t instanceof IndexOutOfBoundsException)) {
			return false;
		} else {
			StackTraceElement[] st = t.getStackTrace();
			if (st.length > 2 &&
					st[0].getClassName().equals("sun.awt.shell.Win32ShellFolder2") &&
					st[0].getMethodName().equals("getFileChooserIcon") &&
					st[1].getClassName().equals("sun.awt.shell.Win32ShellFolderManager2") &&
					st[1].getMethodName().equals("get")) {
				// Recognising this case shows an information dialog as a side effect before it
				// counts as ignorable.
				showDialog("Contact support@company.example and ask for\n" +
						"Vista file chooser icon problem - bug 4680", "Ask Support", JOptionPane.INFORMATION_MESSAGE);
				return true;
			} else {
				return false;
			}

		}
	}

}
