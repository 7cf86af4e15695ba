package app.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;

import app.util.TextProcessor;

public abstract class ApplicationUi implements TextProcessor
{
	protected static ApplicationUi instance;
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

	public abstract void log(java.lang.Object message);

	public abstract void showWarnings(String header, List<String> results);

	@Override
	public abstract boolean matches(String s1, String s2);

	public abstract void reportUncaught(Thread thread, Throwable uncaught);

	public abstract void showNotice(String message, String from, boolean popup);

	public abstract StatusProgress createStatus(boolean modal, boolean showTerminate);

	public abstract void setBusy(boolean busy);

	public abstract boolean isBusy();

	public abstract void setStatus(String status);

	public abstract void showMessage(Component frame, java.lang.Object message, String title, int messageTy);

	public abstract void showError(java.lang.Object message, String title);

	public abstract void showMessage(Component frame, java.lang.Object message, String title);

	public abstract void setWindowTitle(String title);

	@Override
	public abstract int apply(java.lang.Object o, String fstr, java.lang.Object[] fargs);

	public void setCursor2(Cursor val)
	{
		getFrame().setCursor(val);
	}

	// Peripheral methods

	public abstract JFrame createFrame(JComponent contents, float startWidth, float startHeight);

	public abstract void handleException(Exception ex);

	@Override
	public abstract String rewrite(String s, String pattern);

	public abstract void exportText(String text, String extension, boolean storeOnCreate);

	public abstract void showFrameMessage(Frame owner, String title, String content, boolean supportsHtml);

	public abstract void showDialogMessage(Dialog owner, String title, String content, boolean supportsHtml);

	public abstract boolean isInteractive();

	public abstract ProgressHandler getProgressHandler();
}
