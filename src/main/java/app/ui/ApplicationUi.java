/*
 * Abstract base for the application's user-facing dialogs and task progress, shared through a
 * static instance that a concrete subclass stores. Subclasses implement a small set of abstract
 * primitives. The many concrete methods below are alternate names that forward to them: plain and
 * titled messages end in showMessageWithTitle, showMessageOver or showMessageDialog, choices in
 * apply, text prompts in rewrite, yes/no questions in matches and list reports in showWarnings.
 * Overriding a primitive therefore changes every alias that forwards to it, while overriding an
 * alias changes only that entry point. Error and warning helpers parent their dialogs on the frame
 * returned by getFrame.
 */
package app.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import app.util.HtmlUtil;
import app.util.TextProcessor;

/**
 * The application's way of talking to the user: messages, questions and the progress of the one
 * task running. As a TextProcessor, matches(title, message) asks a yes/no question,
 * apply(message, title, options) offers a choice and rewrite(prompt, initial) asks for text.
 */
public abstract class ApplicationUi implements TextProcessor
{
	/**
	 * The shared UI. It is protected so a subclass can assign itself here, and getInstance returns
	 * null until one does.
	 */
	protected static ApplicationUi instance;
	/**
	 * Main window handed out by getFrame, and the parent of the error and warning dialogs built in
	 * this class.
	 */
	protected JFrame frame;

	public static ApplicationUi getInstance()
	{
		return instance;
	}

	public JFrame getFrame()
	{
		return frame;
	}

	// UI building, display, etc

	public abstract void showMessageLater(java.lang.Object message);

	public abstract void showWarnings(String header, List<String> results);

	@Override
	public abstract boolean matches(String title, String message);

	public abstract void handleException(Thread thread, Throwable uncaught);

	public abstract void showTextDialog(String message, String title, boolean error);

	public abstract StatusProgress createStatusProgress(boolean blocking, boolean cancelable);

	public abstract void endTask(boolean success);

	public abstract boolean isTaskActive();

	public abstract void showMessage(String message);

	public abstract void showMessageDialog(Component frame, java.lang.Object message, String title, int messageTy);

	public abstract void showMessageWithTitle(java.lang.Object message, String title);

	public abstract void showMessageOver(Component frame, java.lang.Object message, String title);

	public abstract void showErrorMessage(String message);

	@Override
	public abstract int apply(java.lang.Object message, String title, java.lang.Object[] options);

	/**
	 * Goes through getFrame rather than the field, so a subclass that overrides getFrame redirects
	 * the cursor too. A frame must be set before this is called.
	 */
	public void setCursor(Cursor cursor)
	{
		getFrame().setCursor(cursor);
	}

	// Peripheral methods

	public abstract JFrame createFrame(JComponent contents, float startWidth, float startHeight);

	public abstract void printStackTraceIfDebug(Exception ex);

	@Override
	public abstract String rewrite(String prompt, String initial);

	public abstract void showHtmlDialog(String html, String title, boolean nonBlocking);

	public abstract void showHtmlDialogForFrame(Frame owner, String html, String title, boolean nonBlocking);

	public abstract void showHtmlDialogForDialog(Dialog owner, String html, String title, boolean nonBlocking);

	public abstract boolean confirmClose();

	public abstract ProgressHandler getProgressMonitor();

	// Other forms of the calls above

	public JFrame getMainFrame()
	{
		return getFrame();
	}

	public void showTitledMessage(java.lang.Object message, String title)
	{
		showMessageWithTitle(message, title);
	}

	public int showOptions(java.lang.Object message, String title, String[] options)
	{
		return apply(message, title, options);
	}

	public String promptText(String prompt, String initialValue)
	{
		return rewrite(prompt, initialValue);
	}

	public void reportUncaught(Thread thread, Throwable uncaught)
	{
		handleException(thread, uncaught);
	}

	public ProgressHandler getMonitor()
	{
		return getProgressMonitor();
	}

	/**
	 * Whether cancel was asked for the task running; false when none runs.
	 */
	public boolean isCancelled()
	{
		ProgressHandler monitor = getProgressMonitor();
		// A null monitor means no task is running, and the short-circuit keeps it from being
		// dereferenced.
		return monitor != null && monitor.isCancelled();
	}

	public boolean confirmExit()
	{
		return confirmClose();
	}

	public void showMessage(Component parent, java.lang.Object message, String title)
	{
		showMessageOver(parent, message, title);
	}

	public void showMessage(Component parent, java.lang.Object message, String title, int messageType)
	{
		showMessageDialog(parent, message, title, messageType);
	}

	public void showMessage(java.lang.Object message, String title)
	{
		showMessageWithTitle(message, title);
	}

	public void showMessage(Component parent, java.lang.Object message, String title, boolean supportsHtml)
	{
		// The HTML path first turns any message into text with String.valueOf, so a null message
		// is shown as the text null. Without HTML the object goes through unchanged.
		showMessageOver(parent, supportsHtml ? HtmlUtil.wrapHtml(String.valueOf(message)) : message, title);
	}

	public void showMessageDialog(Component parent, java.lang.Object message, String title)
	{
		showMessageOver(parent, message, title);
	}

	public void showNotification(String message, String title)
	{
		showMessageWithTitle(message, title);
	}

	public void showDialog(String text, String title, boolean supportsHtml)
	{
		// HTML text always opens a blocking dialog here, since nonBlocking is passed as false;
		// plain text goes to the titled message instead.
		if (supportsHtml)
		{
			showHtmlDialog(text, title, false);
		}
		else
		{
			showMessageWithTitle(text, title);
		}
	}

	public void showHtmlMessage(String html, String title, boolean nonBlocking)
	{
		showHtmlDialog(html, title, nonBlocking);
	}

	public void showError(String message)
	{
		showErrorMessage(message);
	}

	public void showError(java.lang.Object message, String title)
	{
		// An error given with a title is parented on the main frame with JOptionPane's error type,
		// unlike showError(String), which leaves the presentation to showErrorMessage.
		showMessageDialog(getFrame(), message, title, JOptionPane.ERROR_MESSAGE);
	}

	public void showError(Component parent, String message, String title, int messageType)
	{
		// The messageType is passed through as given, so despite the method's name the caller
		// picks the icon, for example INFORMATION_MESSAGE.
		showMessageDialog(parent, message, title, messageType);
	}

	public void showErrorMessage(String message, String title)
	{
		showMessageDialog(getFrame(), message, title, JOptionPane.ERROR_MESSAGE);
	}

	public void showErrorDialog(String message, String title)
	{
		showErrorMessage(message, title);
	}

	public void showErrors(String title, List<String> errors)
	{
		showWarnings(title, errors);
	}

	public void forwardList(String title, List<String> items)
	{
		showWarnings(title, items);
	}

	public void showWarning(String message)
	{
		// Supplies the title Warning and goes through the two-argument form, so overriding that
		// form changes both.
		showWarning(message, "Warning");
	}

	public void showWarning(String message, String title)
	{
		showMessageDialog(getFrame(), message, title, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * With supportsHtml the message is shown as HTML, and blocks until closed.
	 */
	public void showWarning(String message, String title, boolean supportsHtml)
	{
		if (supportsHtml)
		{
			// The plain message is wrapped as HTML here before display, whereas callers of
			// showHtmlDialog pass ready HTML.
			showHtmlDialog(HtmlUtil.wrapHtml(message), title, false);
		}
		else
		{
			showWarning(message, title);
		}
	}

	/**
	 * Asks a yes/no question; true only for yes.
	 */
	public boolean confirm(String title, String message)
	{
		return matches(title, message);
	}

	/**
	 * Offers the options; returns the index chosen, or -1 when the dialog was closed.
	 */
	public int askChoice(String message, String title, String[] options)
	{
		return apply(message, title, options);
	}

	public int showChoice(String message, String title, String[] options)
	{
		return apply(message, title, options);
	}

	public int showOptionDialog(java.lang.Object message, String title, String[] options)
	{
		return apply(message, title, options);
	}

	public int showOptionPanel(JComponent panel, String title, java.lang.Object[] options)
	{
		// Any component can serve as the message because apply takes an Object; the returned index
		// refers to the options array.
		return apply(panel, title, options);
	}

	/**
	 * Asks for a line of text, offering the initial text; null on cancel.
	 */
	public String askText(String prompt, String initialValue)
	{
		return rewrite(prompt, initialValue);
	}

	public String promptString(String prompt, String initialValue)
	{
		return rewrite(prompt, initialValue);
	}

	public String promptInput(String prompt, String initialValue)
	{
		return rewrite(prompt, initialValue);
	}

	public JFrame createWindow(JComponent contents, float startWidth, float startHeight)
	{
		return createFrame(contents, startWidth, startHeight);
	}
}
