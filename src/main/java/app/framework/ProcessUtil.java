package app.framework;

import app.ui.InputField;
import app.util.AppException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.swing.Timer;

/**
 * Utility methods and classes related to running and managing external processes.
 */
public class ProcessUtil {

	/**
	 * Finds an executable in a directory.
	 *
	 * @param baseDir  a directory
	 * @param baseName a file base name
	 * @return a file path
	 * @throws AppException exception if no file matches or if multiple files match
	 */
	public static String findExecutable(File baseDir, final String baseName) {
		FileFilter executableFilter = new FileFilter() {
			public boolean accept(File pathname) {
				// Matches the exact name or the name plus any extension: "tool" matches "tool" and
				// "tool.exe" but not "toolkit".
				return pathname.getName().equals(baseName) || pathname.getName().startsWith(baseName + ".");
			}
		};

		File[] files = baseDir.listFiles(executableFilter);
		if (files.length == 1) {
			return files[0].getPath();
		} else if (files.length == 0) {
			throw new AppException("No executable " + baseName + " in " + baseDir.getPath());
		} else {
			throw new AppException("Multiple " + baseName + " files in " + baseDir.getPath());
		}
	}

	/**
	 * Runs a process, redirecting its stdout and stderr to System.out and System.err, and waiting for completion.
	 *
	 * @param cmd       command strings
	 * @param env       string array, each element of which has environment variable settings in format name=value; if null, the subprocess inherits the environment of the current process
	 * @param dir       working directory, or null
	 * @param inputField listener to query for process cancelation, or null
	 * @return exit status
	 * @throws AppException exception on IOException
	 */
	public static int runProcess(String[] cmd, String[] env, File dir, InputField inputField) {
		try {
			Process process = Runtime.getRuntime().exec(cmd, env, dir);

			// Both output streams are drained on their own threads; a child that fills an
			// undrained pipe buffer can block, and waitFor would then never return.
			new StreamPumper(new BufferedInputStream(process.getInputStream()), System.out).start();
			new StreamPumper(new BufferedInputStream(process.getErrorStream()), System.err).start();
			// kill runaway processes
			ProcessWatchdog watchdog = new ProcessWatchdog(process, inputField);
			int exitCode = process.waitFor();
			watchdog.stopWatchdog();
			return exitCode;
		} catch (IOException e) {
			throw new AppException(e);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Prefixes each output line with "External: "; the thread ends when the process closes that
	 * stream.
	 */
	private static class StreamPumper extends Thread {

		BufferedInputStream stream;
		PrintStream printStream;

		public StreamPumper(BufferedInputStream stream, PrintStream printStream) {
			this.stream = stream;
			this.printStream = printStream;
		}

		public void run() {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				String s;
				while ((s = reader.readLine()) != null) {
					printStream.println("External: " + s);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static class ProcessWatchdog {
		Process process;
		InputField listener;
		Timer timer;

		private ProcessWatchdog(Process process, InputField listener) {
			this.process = process;
			this.listener = listener;
			if (this.listener != null) {
				startWatchdog();
			}
		}

		private void startWatchdog() {
			ActionListener l = new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					if (listener.isEditable()) {
						// user wants to kill
						process.destroy();
					}
				}
			};
			// javax.swing.Timer fires on the event dispatch thread, so isEditable is read there;
			// the first check comes 5000 ms after start.
			timer = new Timer(5000, l);
			timer.start();
		}

		private void stopWatchdog() {
			if (timer != null) {
				timer.stop();
			}
		}
	}


}
