/*
 * Keeps one lazily created license state for the JVM: getInstance builds it on first use, picking
 * a LicenseManager by product code and by whether local.lic exists, and starts an inactivity
 * monitor thread. Checkout runs through doCheckout, either silently or behind a modal splash whose
 * background worker checks out features and then runs the update check. The static checkedOut,
 * stopped and demoMode flags are shared between callers and the monitor thread. Releasing the
 * license drops the manager, after which getLicenseStatus reports the inactivity check-in while
 * local.lic exists.
 */
package app.framework.license;

import app.framework.ProductInfo;
import app.framework.autoupdate.AutoUpdater;
import app.ui.InputField;
import app.ui.NullTaskMonitor;
import app.util.AppException;
import app.util.OsUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;

import org.jdesktop.swingworker.SwingWorker;

/**
 * Keeps the license state for the entire duration of the JVM and checks out the product
 * features.
 */
public class LicenseHolder {

	private static final String LOCAL_LICENSE_FILE = "local.lic";
	public static final String NL_FLOATING_PROPERTY = "nl_floating";
	public static final String NODE_LOCKED = "node-locked";
	public static final String FLOATING = "floating";
	public static final String NN_CODE = "NN";
	public static final String DEFAULT_VERSION = "1.0";
	
	private static boolean checkedOut;
	private LicenseManager manager;
	private boolean fileLicensed;
	private Set<String> checkedFeatures;
	private static LicenseHolder instance;
	private static boolean stopped;
	private static boolean demoMode;
	private long timeoutMillis;
	private boolean activity;

	private LicenseHolder() {
		// Products NA and NR get DefaultLicenseData; every other product gets a
		// FloatingLicenseManager, given local.lic only when that file exists.
		if (ProductInfo.isProductCode("NA") || ProductInfo.isProductCode("NR")) {
			manager = new DefaultLicenseData(null);
		} else if (new File(LOCAL_LICENSE_FILE).exists()) {
			manager = new FloatingLicenseManager(LOCAL_LICENSE_FILE);
		} else {
			manager = new FloatingLicenseManager(null);
		}
		// The license file name is set on whichever manager was chosen.
		manager.setLicenseFile(LOCAL_LICENSE_FILE);
		// The default inactivity timeout is two hours: 2 * 60 * 60 * 1000 = 7,200,000 ms. The
		// ls_timeout system property overrides it with a millisecond count or MAX; blank or
		// unparsable values keep the default.
		timeoutMillis = 2 * 60 * 60 * 1000;
		String saperiod = System.getProperty("ls_timeout");
		if (saperiod != null && !"".equals(saperiod.trim())) {
			try {
				if ("MAX".equalsIgnoreCase(saperiod)) {
					// With MAX the monitor sleeps Long.MAX_VALUE ms per round, so inactivity never
					// releases the license in practice.
					timeoutMillis = Long.MAX_VALUE;
				} else {
					timeoutMillis = Long.parseLong(saperiod);
				}
			} catch (NumberFormatException e) {
				// ignore
			}
		}
	}

	public static String getLicenseMode() {
		// When the nl_floating property is unset it defaults to floating and the default is
		// written back, so later reads and the isFloating and isNodeLocked checks agree.
		String result = System.getProperty(NL_FLOATING_PROPERTY);
		if (result == null) {
			result = FLOATING;
			System.setProperty(NL_FLOATING_PROPERTY, result);
		}
		return result;
	}

	public static boolean isFloating() {
		return FLOATING.equals(getLicenseMode());
	}

	public static boolean isNodeLocked() {
		return NODE_LOCKED.equals(getLicenseMode());
	}

	private void startActivityMonitor() {
		// The monitor runs only when local.lic exists. Each round clears the activity flag, sleeps
		// for the timeout, and if no keepAlive call set the flag during that sleep, releases the
		// license, sets stopped and shuts down UsageTracker, which ends the loop.
		if (new File(LOCAL_LICENSE_FILE).exists()) {
			new Thread() {
				@Override
				public void run() {
					while (!stopped) {
						// Clearing the flag before sleeping means only a keepAlive call made
						// within this round keeps the license.
						activity = false;
						try {
							Thread.sleep(timeoutMillis);
						} catch (InterruptedException e1) {
							// ignore - only wait
						}
						if (!activity) {
							LicenseHolder.releaseCheckout();
							stopped = true;
							UsageTracker.shutdown();
						}
					}
					System.err.println("ACT_END");
				}
			}.start();
		}
	}

	static LicenseHolder getInstance() {
		// The instance and its monitor thread are created together on the first call only.
		if (instance == null) {
			instance = new LicenseHolder();
			instance.startActivityMonitor();
		}
		return instance;
	}

	private boolean doCheckout(boolean showDialog, String[] excluded) {
		if (showDialog) {
			checkoutWithDialog(LOCAL_LICENSE_FILE, excluded);
		} else {
			checkoutSilently(LOCAL_LICENSE_FILE);
		}
		// The silent path sets checkedOut only when the manager checkout succeeds; on failure the
		// flag keeps its previous value.
		return checkedOut;
	}

	public static boolean checkout(boolean showDialog, String[] excluded) {
		return getInstance().doCheckout(showDialog, excluded);
	}

	/**
	 * True from a successful feature checkout until the license is released.
	 */
	static boolean isCheckedOut() {
		return checkedOut;
	}

	private void checkoutSilently(String file) {
		if (!manager.checkoutLicense(file, ProductInfo.getProductCodeStatic())) {
			System.err.println("Licence Checkout Failed");
		} else {
			// No exclusions and a NullTaskMonitor, so no progress is shown.
			checkedFeatures = checkoutFeatures(new NullTaskMonitor(),
					getVersion(), new String[] {});
			checkedOut = (checkedFeatures != null);
		}
	}

	private void checkoutWithDialog(String file, String[] excluded) {
		Frame parent = getRootFrame();
		if (!manager.checkoutLicense(file, ProductInfo.getProductCodeStatic())) {
			reportStatus(manager.getLastError());
			JOptionPane.showMessageDialog(parent, manager.getLastError(),
					"License Checkout Failed", JOptionPane.ERROR_MESSAGE, null);
		} else {
			checkedOut = checkoutWithProgress(parent, excluded);
		}
		// The root frame shown centred by getRootFrame is hidden again on both the failure and the
		// success branch.
		parent.setVisible(false);
	}

	private boolean checkoutWithProgress(final Frame parent,
			final String[] excluded) {
		boolean result = false;
		// The splash is application-modal, so setVisible(true) blocks until the worker hides it;
		// the worker checks out features and runs the update check off the event thread, and
		// worker.get then returns its result.
		final SplashScreen splash = new SplashScreen(null, manager
				.isLicenseValid(), manager.isCheckedOutLocally());
		splash.setTitle(ProductInfo.getProductNameStatic());
		SwingWorker worker = new SwingWorker() {

			public Boolean runCheckout() {
				boolean res = false;
				try {
					splash.getProgressListener().setText(
							"Checking out features");
					checkedFeatures = checkoutFeatures(splash
							.getProgressListener(), getVersion(), excluded);
					res = checkedFeatures != null;
					if (res) {
						splash.getProgressListener().setText(
								"Looking for software updates");
						AutoUpdater updater = new AutoUpdater(parent, splash
								.getProgressListener());
						// checkForUpdates may apply a pending update archive and exit the JVM from
						// here.
						updater.checkForUpdates();
					}
				} catch (RuntimeException e1) {
					e1.printStackTrace();
				} finally {
					// Hiding the splash in finally releases the blocked modal setVisible call even
					// when checkout throws.
					splash.setVisible(false);
				}
				return res;
			}

			@Override
			public Object doInBackground() throws Exception {
				return runCheckout();
			}
		};
		splash.setResizable(false);
		splash.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		worker.execute();
		splash.setVisible(true);
		splash.dispose();
		try {
			Object value = worker.get();
			// A null result, an interruption or a failure inside the worker all give false.
			result = value == null ? false : ((Boolean) value).booleanValue();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		// fileLicensed is set by checkoutFeatures; when it is false the manager's last error is
		// shown, and when it is true an error is shown only if the worker did not return true.
		if (fileLicensed) {
			if (!result) {
				new String("");
				JOptionPane.showMessageDialog(parent,
						"Incorrect License file: No modules found!",
						"License Error", JOptionPane.ERROR_MESSAGE, null);
			}
		} else {
			reportStatus(manager.getLastError());
			JOptionPane.showMessageDialog(parent, "Checkout Failed: "
					+ manager.getLastError(), "License Checkout Failed",
					JOptionPane.ERROR_MESSAGE, null);
		}
		return result;
	}

	/**
	 * Returns true if the license session was stopped and the demo mode flag
	 * is not set.
	 * 
	 * @return true if stopped and not in demo mode
	 */
	public static boolean isLicensed() {
		return stopped && !demoMode;
	}

	/**
	 * Sets the stop flag.
	 * 
	 * @param stop
	 *            new stop flag value
	 */
	static void setStopped(boolean stop) {
		stopped = stop;
	}

	/**
	 * Sets the demo mode flag.
	 */
	public static void setDemoMode(boolean isDemo) {
		demoMode = isDemo;
	}

	/** Marks activity so the inactivity monitor does not release the license. */
	public static void keepAlive() {
		// Calling keepAlive also creates the instance and starts the monitor if neither exists
		// yet.
		getInstance().activity = true;
	}

	private String getVersion() {
		return DEFAULT_VERSION;
	}

	private Set<String> checkoutFeatures(InputField notifier, String version,
			String[] missingModulesList) {
		Set<String> result = null;
		notifier.setText("Checking out license");
		// The product code is checked first at getVersion; failing that, the NN feature at
		// DEFAULT_VERSION licenses it, and with trusted storage that fallback also requires that
		// no other instance holds the lock.
		fileLicensed = manager.checkFeature(ProductInfo.getProductCodeStatic(),
				getVersion());
		if (!fileLicensed) {
			fileLicensed = (manager.checkFeature(NN_CODE, DEFAULT_VERSION));
			if (fileLicensed
					&& "TRUSTED_STORAGE".equals(manager.getStorageType())) {
				try {
					if (isOtherInstanceRunning()) {
						fileLicensed = false;
						manager
								.reportError("Your license does not permit you to run "
										+ ProductInfo.getProductNameStatic()
										+ "\n"
										+ "concurrently with another Nexus Software.");
					}
				} catch (IOException e) {
					// A failure to open or lock the lock file counts as not licensed.
					fileLicensed = false;
				}
			}
		}
		// Each additional-info name N is checked as feature "<code>_N" unless the exclusion list
		// holds "-<code>_N"; with code CGH, name X and exclusions ["-CGH_X"], X is skipped. The
		// result is null when not licensed, so null means failure while an empty set still counts
		// as success.
		if (fileLicensed) {
			result = new HashSet<String>();
			String prefix = ProductInfo.getProductCodeStatic() + "_";
			String[] names = ProductInfo.getInstance().getAdditionalInfo();
			List<String> missingModules = Arrays.asList(missingModulesList);
			for (String name : names) {
				if (missingModules.indexOf("-" + prefix + name) < 0) {
					if (manager.checkFeature(prefix + name, version)) {
						result.add(name);
					}
				}
			}
			System.err.println("Checked items " + result);
		}
		return result;
	}

	/*
	 * Ensures that only one instance of the application is running at any one
	 * time when the trusted storage is used for the license.
	 */
	private boolean isOtherInstanceRunning() throws IOException {
		// The NNLock file in the user home is locked with tryLock, which returns null when another
		// process holds it. On success the lock and channel stay open until the shutdown hook
		// releases them, so the lock lasts as long as the JVM.
		File lockFile = new File(OsUtils.getUserHome(), "NNLock");
		final FileChannel channel = new RandomAccessFile(lockFile, "rw")
				.getChannel();
		final FileLock lock = channel.tryLock();
		if (lock == null) {
			channel.close();
			return true;
		}
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					lock.release();
					channel.close();
				} catch (Exception e) {
					// ignore, we are exiting
				}
			}
		});
		return false;
	}

	public static String validateLicense() {
		File file = new File(LOCAL_LICENSE_FILE);
		// In node-locked mode a local.lic of 3 bytes or more is reported as a conflict, while a
		// shorter one is deleted and validation continues.
		if (file.exists() && isNodeLocked()) {
			if (file.length() >= 3) {
				return "The "
						+ LOCAL_LICENSE_FILE
						+ " file exists, while you have a node-locked installattion.\n"
						+ "Remove "
						+ LOCAL_LICENSE_FILE
						+ " file or install the software with floating license support";
			} else {
				file.delete();
			}
		}
		return getInstance().checkoutProductCode();
	}

	private String checkoutProductCode() {
		// Returns null on success, after releasing the manager's checkout; otherwise the manager's
		// last error, or a generic message naming the product code when there is none.
		boolean productLicensed = manager.checkFeature(ProductInfo
				.getProductCodeStatic(), getVersion())
				|| manager.checkFeature(NN_CODE, DEFAULT_VERSION);
		if (productLicensed) {
			manager.release();
			return null;
		}
		String err = manager.getLastError();
		if (err == null) {
			err = "Failed to checkout product code "
					+ ProductInfo.getProductCodeStatic();
		}
		return err;
	}

	public void refreshLocalFile() {
		File file = new File(LOCAL_LICENSE_FILE);
		manager.setLocalFile(file.exists() ? LOCAL_LICENSE_FILE : null);
	}

	public int getLicenseCount() {
		return manager.getLicenseCount();
	}

	public int getInUseCount() {
		return manager.getInUseCount();
	}

	public static String getLicenseInfo() {
		return getInstance().manager.getLastError();
	}

	public static Set<String> getCheckedFeatures() {
		return getInstance().checkedFeatures;
	}

	public static String getCurrentFeatureInfo() {
		return getInstance().manager.getFeatureInfo(getCurrentProduct());
	}

	public static String getProductInfo() {
		String productCode = getCurrentProduct();
		// The NN code is queried at DEFAULT_VERSION; any other code uses getVersion, which returns
		// that same value.
		String version = NN_CODE.equalsIgnoreCase(productCode) ? DEFAULT_VERSION
				: getInstance().getVersion();
		return getInstance().manager.getProductInfo(productCode, version);
	}

	public String getServerName() {
		return getInstance().manager.getServerName();
	}

	public static void releaseCheckout() {
		getInstance().releaseLicense();
	}

	private void releaseLicense() {
		// Releases only when the feature check succeeded; clearing the manager afterwards makes
		// later calls skip the release.
		if (manager != null && fileLicensed) {
			checkedOut = false;
			manager.release();
			manager = null;
		}
	}

	public static String getDemoLabel() {
		return "DEMO";
	}

	public static String getLicenseStatus() {
		File file = new File(LOCAL_LICENSE_FILE);
		// A missing manager while local.lic exists means the monitor released the license after
		// inactivity.
		if (file.exists() && getInstance().manager == null) {
			throw new AppException("Your floating licence was checked in "
					+ "because of inactivity.\n" + "You need to close and reopen "
					+ ProductInfo.getInstance().getProductNameStatic());
		}
		return getInstance().manager.getLicensePath();
	}

	/**
	 * The serial number of the checked out license, as the manager reports it.
	 */
	public static String getSerialNumber() {
		return getLicenseStatus();
	}

	public static String getLicenseKind() {
		return getInstance().manager.getLicenseType();
	}

	public static String getCurrentProductInfo() {
		return getInstance().manager.getFeatureVersion(getCurrentProduct());
	}

	private static String getCurrentProduct() {
		String productCode = ProductInfo.getProductCodeStatic();
		// Falls back to NN only when the product itself is not licensed and NN is; otherwise the
		// product code is returned even when it is unlicensed.
		if (!getInstance().manager.isProductLicensed(productCode)) {
			if (getInstance().manager.isProductLicensed(NN_CODE)) {
				productCode = NN_CODE;
			}
		}
		return productCode;
	}

	public static long getExpirationTime() {
		return getInstance().manager.getExpiration();
	}

	private static Frame getRootFrame() {
		// The shared option-pane root frame is packed and centred: on a 1920-pixel-wide screen a
		// 200-pixel-wide frame gets x = (1920 - 200) / 2 = 860.
		Frame f = JOptionPane.getRootFrame();
		f.pack();
		Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = f.getSize();
		f.setLocation(new Point((scr.width - size.width) / 2,
				(scr.height - size.height) / 2));
		f.setVisible(true);
		return f;
	}

	private static void reportStatus(String message) {
	}

	public void setExpiration(String uuid, Date date) {
		// The uuid is passed as the first argument of setCheckinTime.
		manager.setCheckinTime(uuid, date);
	}
	
}
