/*
 * Handles uncaught throwables. A known file-chooser InternalError gets an explanatory dialog.
 * Other Errors print a trace and exit with -1, unless they are OutOfMemoryError. Everything else
 * goes to ApplicationUi or, when there is no UI, is printed and shown in a plain error dialog.
 */
package app.framework;

import app.ui.ApplicationUi;

import javax.swing.JOptionPane;

public class ExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {

	public void handle(Throwable t) {
		if(t instanceof Error) {
			if (t instanceof InternalError) {
				StackTraceElement[] st = t.getStackTrace();
				// Matches only when the two top stack frames are both the call method of that
				// shell-folder class.
				if (st.length > 2 && st[0].getClassName().equals("sun.awt.shell.Win32ShellFolder2$4") &&
						st[0].getMethodName().equals("call") &&
						st[1].getClassName().equals("sun.awt.shell.Win32ShellFolder2$4") &&
						st[1].getMethodName().equals("call")) {
					ApplicationUi.getInstance().showErrorDialog("Java file chooser causes a crash when selecting a shortcut from its combo box.\n" +
							"The file chooser is now unusable. Please close chooser with cancel and\n"+
							"refrain from selecting a shortcut from the combo box.", "Internal Java Error");
					return;
				}
			}
			t.printStackTrace();

			// An OutOfMemoryError does not exit and falls through to the normal reporting below.
			if(t instanceof OutOfMemoryError){
				// do nothing;
			}
			else
				System.exit(-1);
		}

		if (ApplicationUi.getInstance() != null) {
			ApplicationUi.getInstance().reportUncaught(null, t);
		} else {
			System.err.println("* START BUG TRACE *");
			System.err.println("Version " + ProductInfo.getMajorVersionStatic() + ", build " + this.getClass().getPackage().getImplementationVersion());
			t.printStackTrace();
			System.err.println("* END BUG TRACE *");
			System.err.flush();
			javax.swing.JOptionPane.showMessageDialog(null, "Error", "Contact " + ProductInfo.getSupportEmailAddress(), javax.swing.JOptionPane.ERROR_MESSAGE, null);
		}
	}

	public void uncaughtException(Thread thread, Throwable throwable) {
		handle(throwable);
	}
}
