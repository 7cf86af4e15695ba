package app.framework;

import app.framework.license.LicenseHolder;
import app.framework.license.LicenseManager2;
import app.framework.license.LicenseManager3;
import app.framework.license.UsageTracker;
import app.bratetix.ui.UiConstants;
import app.ui.BrowserLauncher;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.ui.FileDialogs;
import app.ui.ImageResources;
import app.util.AppException;
import app.util.OsUtils;
import app.util.PropertyStore;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.concurrent.ExecutionException;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.jdesktop.swingworker.SwingWorker;

/**
 * This class manages loading and checking a license file. If the file is missing or invalid then the program will exit.
 */
public class FrameworkLauncher {
	/**
	 * Launch an application, using the product information provided, with the option to redirect output to a log file.
	 * The application will be launched with the system Look and Feel.
	 *
	 * @param productInfo the product information used to configure the application.
	 * @param redirectLog A boolean value to indicate whether the output stream should be redirected to a log file.
	 *                    Set to <em>true</em> to enable the redirection.
	 */
	public static void launch(final ProductInfo productInfo, final boolean redirectLog) {
		// Always applies the look and feel and installs the exception handler, and checks no extra
		// features.
		launchWithOptions(productInfo, redirectLog, true);
	}

	/**
	 * Launch an application, using the product information provided, with the option to redirect output to
	 * a log file and specify the use of Swing Look and Feel.
	 * <p>
	 * If using Swing Look and Feel, the application will use the system default.
	 *
	 * @param productInfo the product information used to configure the application.
	 * @param redirectLog A boolean value to indicate whether the output stream should be redirected to a log file. Set
	 *                    to <em>true</em> to enable the redirection.
	 * @param doCustomLF  A boolean value to indicate whether to use Swing Look and Feel. Set to <em>true</em> to enforce
	 *                    Swing Look and Feel.
	 */
	public static void launchWithOptions(final ProductInfo productInfo, final boolean redirectLog, final boolean doCustomLF) {
		// An empty feature array means no extra features are checked.
		launchChecked(productInfo, redirectLog, doCustomLF, new String[0]);
	}

	/**
	 * Sets up the environment in order to launch the application with options.
	 *
	 * @param productInfo  the product information used to configure the application.
	 * @param redirectLog  A boolean value to indicate whether the output stream should be redirected to a log file. Set
	 *                     to <em>true</em> to enable the redirection.
	 * @param doCustomLaF  A boolean value to indicate whether to use Swing Look and Feel. Set to <em>true</em>
	 */
	private static void setUpEnvironment(final ProductInfo productInfo, final boolean redirectLog, boolean doCustomLaF) {
		// A "customLF" system property takes precedence over the platform default. Any failure
		// here is only printed, and startup continues with the current look and feel.
		if (doCustomLaF) {
			try {
				String customLFName = System.getProperty("customLF");
				if (customLFName != null) {
					UIManager.setLookAndFeel(customLFName);
				} else if (OsUtils.isMac()) {
					// These Mac properties must be set before the first Swing window is created,
					// or they have no effect.
					System.setProperty("apple.laf.useScreenMenuBar", "true");
					System.setProperty("com.apple.mrj.application.apple.menu.about.name", productInfo.getProductName() + " " + productInfo.getMajorVersion());
					// OS X 10.4 uses the Metal look and feel
					final String osVersion = System.getProperty("os.version").toString();
					if (osVersion.startsWith("10.4")) {
						UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
					} else {
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					}
				} else {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Must run before the static ProductInfo getters below (getPlatformStatic, getInstance in
		// the log redirect), which read this instance.
		ProductInfo.setInstance(productInfo);

		if (doCustomLaF) {
			// The exception handler is installed only together with the custom look and feel.
			installExceptionHandler();
		}

		// mkdir creates only the last path component, and its result is ignored.
		File statusInstalled = new File(ProductInfo.getPlatformStatic());
		if (!statusInstalled.exists()) {
			statusInstalled.mkdir();
		}

		// Opened before the shutdown hook is registered, because the hook saves it.
		PropertyStore.open(UiConstants.UI_SETTINGS_FILE);

		// register shutdown hook
		final Thread hook = new Thread() {
			@Override
			public void run() {
				PropertyStore.saveAll();
				LicenseHolder.releaseCheckout();
				System.err.println("Shutdown hook done");
			}
		};
		Runtime.getRuntime().addShutdownHook(hook);

		// redirect output to a log file
		if (redirectLog) {
			// The path is relative to the working directory. On Mac it is made canonical first,
			// and a failure there exits with -1.
			File logFile = new File("log.txt");
			if (OsUtils.isMac()) {
				try {
					logFile = new File(logFile.getCanonicalPath());
				} catch (IOException ex) {
					System.err.println("Problem when canonizing " + logFile.getAbsolutePath());
					System.exit(-1);
				}
			}
			// Runs after the hook is registered and before the version lines, so those lines go to
			// the log file.
			redirectLog(logFile, ProductInfo.getInstance().getProductName());
		}

		System.out.println(ProductInfo.getFullVersionString());
		System.err.println("java.home: " + System.getProperty("java.home"));
		System.err.println("java.runtime.version: " + System.getProperty("java.runtime.version"));
		System.err.println("java.vm.version: " + System.getProperty("java.vm.version"));
		System.out.flush();
		MemoryMonitor.install(0.9);
	}

	/**
	 * @param pInfo       the product information used to configure the application.
	 * @param doLogReroue A boolean value to indicate whether the output stream should be redirected to a log file. Set
	 *                    to <em>true</em> to enable the redirection.
	 * @param doCustomLaF A boolean value to indicate whether to use Swing Look and Feel. Set to <em>true</em>
	 * @param isFeatures  Features strings
	 */
	public static void launchChecked(final ProductInfo pInfo, final boolean doLogReroue, boolean doCustomLaF, String[] isFeatures) {
		setUpEnvironment(pInfo, doLogReroue, doCustomLaF);

		// "NA" loads through LicenseManager3, "NR" skips license checking entirely, and any other
		// type goes through checkLicense.
		if ("NA".equals(ProductInfo.getProductCodeStatic())) {
			LicenseManager3.loadLicense(doCustomLaF, isFeatures);
		} else if (!"NR".equals(ProductInfo.getProductCodeStatic())) {
			checkLicense(pInfo, doCustomLaF, isFeatures);
		}
	}

	/**
	 * Unlike launchChecked, this always uses LicenseManager3 whatever the license type, and
	 * returns its result.
	 */
	public static String launchForResult(final ProductInfo pInfo, final boolean logReroute, boolean setCLAF, String[] features) {
		setUpEnvironment(pInfo, logReroute, setCLAF);
		return LicenseManager3.loadLicense(setCLAF, features);
	}

	/**
	 * Exits the process on any failure it cannot recover from. "verbose" receives doCustomLaF, so
	 * without the custom look and feel, errors go to stderr instead of dialogs.
	 */
	private static void checkLicense(final ProductInfo pInfo, final boolean verbose, final String[] isFeatures) {
		String errorMessage = null;
		if (LicenseHolder.isFloating()) {
			// the license server information is read from local.lic; run the activation utility if it is missing
			boolean needToAuthenticate;
			File localLic = new File("local.lic");
			if (localLic.exists()) {
				needToAuthenticate = false;

			} else {
				// open authentication utility
				int result = runActivation();
				// if still not able to retrieve the status, then need to exit
				needToAuthenticate = result != 0;
			}
			// True only when local.lic was missing and activation did not return 0.
			if (needToAuthenticate) {
				// now exit
				showMessage("To get license server information " + ProductInfo.getProductNameStatic() + " needs the file\n" + new File("local.lic").getAbsolutePath());
				System.exit(1);
			}

			// query the license server for status
			errorMessage = fetchLicenseStatus();

			if (errorMessage != null) {
				// in this case, it means failure to check out a license
				showMessage(errorMessage);
				System.exit(1);
			} else { // login succeeds
				// check if there are any issues with the license server
				errorMessage = LicenseManager2.getLicenseKey();
				if (errorMessage != null) {
					// display the error
					if (verbose) {
						showLicenseError(errorMessage);
					} else {
						System.err.println(errorMessage);
					}
					System.exit(1);
				}
			}
		} else {
			// use locked up license info, and write the serial number to disk
			File licenceFile = new File(pInfo.getPlatform() + File.separator + "licence.txt");
			errorMessage = LicenseManager2.getLicenseKey();
			if (errorMessage != null) {
				if (verbose) {
					// Verbose mode may run activation and then continue to verifyLicense;
					// non-verbose mode always exits.
					handleLicenseFailure(errorMessage, licenceFile);
				} else {
					System.err.println(errorMessage);
					System.exit(1);
				}
			} else {
				// write the serial number to the disk
				try {
					FileDialogs.writeText(LicenseHolder.getSerialNumber(), licenceFile);
				} catch (IOException e) {
					System.err.println("Failed to read " + licenceFile.getPath());
				}
			}
		}

		// check the license
		LicenseManager2.verifyLicense(verbose, isFeatures);

		int nDays = LicenseManager2.getDaysUntilExpiry();
		// Zero and negative counts also trigger the dialog. For example, 1 gives "1 day." and 5
		// gives "5 days.".
		if (nDays <= 60) {
			StringBuilder message = new StringBuilder();
			message.append("Your license will expire in ").append(nDays)
					.append((nDays == 1) ? " day." : " days.");

			showRenewalDialog(LicenseHolder.getSerialNumber(), message.toString());
		}
	}

	private static void showLicenseError(String errorMessage) {
		String renewalId = LicenseManager2.getLicenseId();
		if (renewalId != null && renewalId.length() > 0) {
			UsageTracker.initialize(renewalId, ProductInfo.getBuildVersion(), ProductInfo.getProductCodeStatic(), false);
		}

		// Matches are by substring, and the first matching branch wins. A blank message gets the
		// local.lic connection text instead.
		if (!errorMessage.trim().equals("")) {
			if (errorMessage.indexOf("User or Host is Not on the Options File INCLUDE List") >= 0) {
				showMessage("You do not have permission to checkout license from "
						+ "the license server.\nPlease contact your administrator or " + ProductInfo.getSupportEmailAddress());
			} else if (errorMessage.indexOf("All Licenses In Use") >= 0) {
				showMessage(describeLicensesInUse(LicenseManager2.getLicenseUsers()));
			} else if (errorMessage.indexOf("Can't Connect to License Server") >= 0) {
				showMessage(
						"Unable to connect to the license server.\nPlease " +
								"check if the license server is running and restart " +
								"the software.\nIf problem persists please contact " +
								ProductInfo.getSupportEmailAddress()
				);
			} else if (errorMessage.indexOf("Clock difference too large between client and license server system") >= 0) {
				showMessage("Clock difference too large between client and "
						+ "license server system.\nThis maybe because your computer"
						+ " clock was rolled back.");
			} else if (errorMessage.indexOf("Feature Is Expired") >= 0) {
				showMessage("Your license has expired.\nPlease email customerservice@vendor.example "
						+ "to renew your license.");

			} else
				showMessage(errorMessage);
		} else {
			StringBuilder message = new StringBuilder();
			message.append("License file local.lic used to connect to the license server")
					.append(" exists,\n")
					.append("but software failed to connect to the license server.\n")
					.append("Please")
					.append(
							" check if the license server is running and restart the software.\nIf " +
									"problem persists please contact "
					)
					.append(ProductInfo.getSupportEmailAddress());

			showMessage(message.toString());
		}
	}

	private static void handleLicenseFailure(String licError, File webStatusFile) {
		// A validity of 0 is treated as not activated. Declining, or running headless (which
		// answers NO_OPTION), exits with -1.
		if (LicenseManager2.getValidityDays() == 0) {
			int response = showConfirmDialog(
					"It appears that this product has not been activated yet."
							+ "\nDo you want to activate the product?",
					"Software Activation");

			if (response != JOptionPane.OK_OPTION) {
				System.exit(-1);
			}

			int result = runActivation();
			if (result != 0) {
				System.exit(result);
			}
		} else {
			String message;
			if (licError.indexOf("System Date Has Been Set Back") >= 0) {
				message = "License checkout failed.\n" +
						"It seems your computer clock was rolled back.";
				showMessage(message);
			} else if (licError.indexOf("Start Date Not Yet Reached") >= 0) {
				message = "It has been detected that your license start date "
						+ "has not yet reached \n"
						+ "This maybe because your computer clock was rolled back.";
				showMessage(message);
			} else if (licError.indexOf("Feature Is Expired") >= 0) {
				// Stays "unknown" when licence.txt is missing or unreadable.
				String licenseSerialNumber = "unknown";
				if (webStatusFile.exists()) {
					try {
						licenseSerialNumber = FileDialogs.readText(webStatusFile);
					} catch (IOException e) {
						System.err.println("Failed to read " + webStatusFile.getPath());
					}
				}
				message = "Your license with serial number " + licenseSerialNumber + " has expired.";

				showRenewalDialog(licenseSerialNumber, message);

				// Exits even if activation from the renewal dialog succeeded.
				System.exit(-1);

			} else {
				showMessage(licError);
			}
			System.exit(-1);
		}
	}

	private static void showRenewalDialog(String licenseSerialNumber, String message) {
		// Index 0 runs activation, index 1 opens the renewal page and exits, and Close or
		// dismissing the dialog (-1) returns to the caller. Headless mode answers Close.
		Object[] options = new Object[]{"Have New Activation Code", "Request Renewal", "Close"};

		int renewalResponse = showOptionDialog(message, "License Renewal",
				JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[2]);

		if (renewalResponse == 0) {
			int result = runActivation();
			if (result != 0) {
				System.exit(result);
			}
		} else if (renewalResponse == 1) {
			BrowserLauncher.openUrl("http://vendor.example/renewal?serial=" + licenseSerialNumber);
			System.exit(-1);
		}
	}

	/**
	 * Returns 0 only when the utility returns 0 and no ActivationRequests/request.xml is left. A
	 * leftover request turns 0 into -1; other codes pass through unchanged.
	 */
	private static int runActivation() {
		int result = -1;

		if (System.getProperties().containsKey("cmdactivation")) {
			System.out.println("launchCmdActivationUtility()");
			result = runActivationUtility();
		} else {
			System.out.println("launchActivationUtilityExe()");
			result = runActivationExecutable();
		}

		System.out.println("result of activation process: " + result);
		if (result == 0 && !new File("ActivationRequests" + File.separator + "request.xml").exists()) {
			return result;
		} else {
			return result == 0 ? -1 : result;
		}
	}

	private static int runActivationUtility() {
		try {
			if (!new File("ActivationUtil.jar").exists()) {
				showMessage("Unable to find Activation utility.\n" +
						"Please contact " + ProductInfo.getSupportEmailAddress());
				System.exit(-1);
			}

			char separator = classPathSeparator();
			String host = "", port = "";
			if (System.getProperties().get("host") != null)
				host = " -Dhost=" + System.getProperties().get("host");
			if (System.getProperties().get("port") != null)
				port = " -Dport=" + System.getProperties().get("port");
			String[] envt = null;

			// When set, this array replaces the child's whole environment, so it gets only
			// LD_LIBRARY_PATH and DISPLAY. On Windows, null passes on the inherited environment.
			if (OsUtils.isMac()) {
				envt = new String[2];
				envt[0] = "LD_LIBRARY_PATH=ActivationUtil/mac:$LD_LIBRARY_PATH";

			} else if (OsUtils.isLinux()) {
				envt = new String[2];
				envt[0] = "LD_LIBRARY_PATH=ActivationUtil/linux:$LD_LIBRARY_PATH";
			}


			// exec(String) splits the command on whitespace, so host, port and classpath entries
			// must not contain spaces.
			Process process = Runtime.getRuntime().exec("java -Xms300m -Xmx600m" + host + port +
					" -DhideManual -cp ActivationUtil.jar" + separator +
					"lib/swingx-0.9.7.jar" + separator + "lib/miglayout-3.7.1-swing.jar " +
					"bd.activationutil.ClientActivationUtil", envt == null ? null :
					new String[]{envt[0], "DISPLAY=" + System.getenv("DISPLAY")});

			int result = process.waitFor();
			String osName = System.getProperty("os.name");

			String err = readStream(process.getErrorStream());

			String msg = readStream(process.getInputStream());

			System.out.println();
			System.out.println("LD_LIBRARY_PATH= " + System.getenv("LD_LIBRARY_PATH"));
			System.out.println("\n\n");

			return result;
		} catch (IOException e) {
			throw new AppException("Error launching activation utility: " + e.getMessage());
		} catch (InterruptedException e) {
			throw new AppException("Activation utility error: " + e.getMessage());
		}
	}

	private static int runActivationExecutable() {
		// "skipframe" is the last argument on every platform. On Mac, two empty arguments come
		// before it.
		String windir = "skipframe";
		String[] commands = null;
		if (OsUtils.isWindows()) {
			commands = new String[]{"cmd.exe", "/c", "ClientActivationUtility", windir};
		} else if (OsUtils.isMac()) {
			commands = new String[]{"./ClientActivationUtility.app/Contents/MacOS/ClientActivationUtility", "", "", windir};
		} else {
			commands = new String[]{"./ClientActivationUtility", windir};
		}
		try {
			Process ps = Runtime.getRuntime().exec(commands);
			// Both streams are read to the end before waiting for the exit code.
			String err = readStream(ps.getErrorStream());

			String msg = readStream(ps.getInputStream());

			return ps.waitFor();
		} catch (IOException e) {
			throw new AppException("Error launching activation utility: " + e.getMessage());
		} catch (InterruptedException e) {
			throw new AppException("Activation utility error: " + e.getMessage());
		}
	}

	/**
	 * Each byte becomes one char, so only single-byte text survives intact. This blocks until the
	 * stream reaches end of file and does not close it.
	 */
	private static String readStream(InputStream stream) {
		try {
			StringBuilder buf = new StringBuilder();
			int readInt;
			while ((readInt = stream.read()) != -1) {
				char readChar = (char) readInt;
				buf.append(readChar);
			}
			return buf.toString();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void redirectLog(File logFile, String productName) {
		PrintStream logStream = null;
		final String msg = productName + " is already running.\n" +
				"If not, please check if some application such as Notepad is editing/viewing\n" +
				logFile.getAbsolutePath() + "\n" +
				"or folder permissions may not be permitting access to the log file.";

		// If an existing log cannot be deleted, this is reported as another running instance and
		// the process exits.
		if (logFile.exists() && !logFile.delete()) {
			showMessageWithType(msg, "Unable to start " + productName, JOptionPane.PLAIN_MESSAGE);
			System.exit(-1);
		}

		try {
			logFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			showMessageWithIcon("Cannot write log file. Please change folder permissions\n" +
							"to allow writing log file and for updating software and annotations.",
					"Warning", JOptionPane.WARNING_MESSAGE,
					ImageResources.findImageIcon(ProductInfo.getDistributionStatic()));
		}

		// If creation failed and no file exists, output stays on the standard streams.
		if (logFile.exists()) {
			try {
				logStream = new PrintStream(new FileOutputStream(logFile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				showMessageWithIcon(e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE,
						ImageResources.findImageIcon(ProductInfo.getDistributionStatic()));
				System.exit(1);
			}
			System.setProperty("log.file.path", logFile.getAbsolutePath() + "");
			// Printed before the switch, so it goes to the original stdout.
			System.out.println("Switching to log: " + logFile);
			// stdout and stderr share one stream in the log.
			System.setOut(logStream);
			System.setErr(logStream);
		} else {
			System.out.println("Log file " + logFile.getAbsolutePath() + " does not exist. Log is being sent to the standard IO.");
		}
	}

	public static void installExceptionHandler() {
		// The property names the handler class for AWT event dispatch exceptions. The default
		// handler covers all other threads.
		System.setProperty("sun.awt.exception.handler", ExceptionHandler.class.getName());
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
	}

	private static char classPathSeparator() {
		if (OsUtils.isWindows()) {
			return ';';
		} else {
			return ':';
		}
	}

	private static String describeLicensesInUse(String licenseMessages) {
		// A null or empty user list gives the generic message.
		if (licenseMessages == null || "".equals(licenseMessages)) {
			return "All licenses available from the license server are in use.";
		} else {
			StringBuilder message = new StringBuilder();
			message.append("All licenses available from the license server are " +
					"in use by the following users,").append("\n");
			message.append(licenseMessages);

			return message.toString();
		}
	}

	private static String fetchLicenseStatus() {
		if (!GraphicsEnvironment.isHeadless()) {
			final JDialog busyDialog = ButtonBar.createBusyDialog("Attempting to connect to license server.");
			busyDialog.setSize(DialogUtils.getClampedScreenSize(.12, .13));
			busyDialog.setLocation(DialogUtils.getCenteredLocation(busyDialog));

			final SwingWorker worker = new SwingWorker() {
				@Override
				public Object doInBackground() throws Exception {
					return fetchLicenseMessage();
				}

				public String fetchLicenseMessage() {
					return LicenseManager2.getLicenseMessage();
				}

				@Override
				public void done() {
					busyDialog.dispose();
				}
			};

			// The modal setVisible call blocks until done() disposes the dialog, so get() below
			// returns without further waiting.
			worker.execute();
			busyDialog.setModal(true);
			busyDialog.setVisible(true);

			String retrieveFrom = null;
			try {
				retrieveFrom = (String) worker.get();
				// Only the connect failure is reworded; other messages pass through unchanged. On
				// interruption or an execution error this returns null, which checkLicense takes
				// as a successful login.
				if (retrieveFrom != null && retrieveFrom.indexOf("Can't Connect to License Server") >= 0) {
					String errorMessage = "Unable to connect to the license server." +
							"\n" +
							"Please " +
							"check if the license server is running and restart " +
							"the software." +
							"\n" +
							"If " +
							"problem persists please contact " +
							ProductInfo.getSupportEmailAddress();
					return errorMessage;
				} else {
					return retrieveFrom;
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}

			return retrieveFrom;

		} else {
			System.out.println("Attempting to connect to license server...");
			return LicenseManager2.getLicenseMessage();
		}
	}

	private static void showMessageWithIcon(final Object message, final String title, final int messageType, Icon icon) {
		if (!GraphicsEnvironment.isHeadless()) {
			JOptionPane.showMessageDialog(null, message, title, messageType, icon);
		} else {
			System.err.println(message.toString());
		}
	}

	private static void showMessageWithType(final Object message, final String title, final int messageType) {
		if (!GraphicsEnvironment.isHeadless()) {
			JOptionPane.showMessageDialog(null, message, title, messageType);
		} else {
			System.err.println(message.toString());
		}
	}

	private static void showMessage(final Object message) {
		if (!GraphicsEnvironment.isHeadless()) {
			JOptionPane.showMessageDialog(null, message);
		} else {
			System.err.println(message.toString());
		}
	}

	private static int showOptionDialog(final Object message, final String title, int option, int messageType, Icon icon, Object[] options, Object initialValue) {
		if (!GraphicsEnvironment.isHeadless()) {
			return JOptionPane.showOptionDialog(null, message, title, option, messageType, icon, options, initialValue);
		} else {
			System.err.println(message.toString());
			// In headless mode the last option is chosen, which is Close for the renewal dialog.
			return options.length - 1;
		}
	}

	private static int showConfirmDialog(final Object message, final String title) {
		if (!GraphicsEnvironment.isHeadless()) {
			return JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION);
		} else {
			System.err.println(message.toString());
			// In headless mode the answer is always no.
			return JOptionPane.NO_OPTION;
		}
	}
}
