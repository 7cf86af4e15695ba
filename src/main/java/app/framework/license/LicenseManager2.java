/*
 * Most checks go through hasFeature. It answers false until LicenseHolder reports a checkout, then
 * looks the name up in the checked-out feature set. isDemo is simply the absence of NON_DEMO, and
 * the export, report and analysis gates follow from it. Activation-code products enter through the
 * package-private verifyLicense, which records the code in DefaultLicenseData before the normal
 * checkout. The only state kept here is writerOverride, which narrows isWriterEnabled without
 * touching the license itself.
 */
package app.framework.license;

import app.framework.ProductInfo;
import app.util.AppException;
import app.util.DateUtil;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.text.DateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;

/**
 * Answers what the running program is licensed for. Every answer follows the features that
 * LicenseHolder really checked out, either from the license server or, for the activation-code
 * products, from an activation code that LicenseManager3 validated. Until a checkout succeeded,
 * every feature answers unlicensed and the program runs as a demo.
 */
public class LicenseManager2 {

	/**
	 * Feature names as they appear in the checked-out set; a lookup matches only the exact
	 * spelling.
	 */
	public static final String WRITER = "Writer";
	public static final String DATABASE = "DB";
	public static final String NON_DEMO = "Non_Demo";
	public static final String IG_ONLY = "IG_ONLY";
	public static final String ANY = "ANY";
	public static final String NGS = "NGS";
	public static final String SEQ_VAR = "Seq_Var";
	public static final String ALLELIC = "Allelic_processing";
	public static final String DISCOVERY = "Discovery";
	public static final String ENRICHMENT = "Enrichment_Analysis";
	public static final String CLUSTERING = "Clustering_Tool";
	public static final String STATISTICAL_COMPARISON = "Statistical_Comparison_Tool";
	public static final String EXTERNAL_DATA = "External_Data_Integration";

	/**
	 * Projects with more samples than this are refused while the license is a demo or a short
	 * IG-only one.
	 */
	public static final int LIMITED_SAMPLES_PER_PROJECT = 24;

	/**
	 * A license with this many days left or fewer counts as a short (trial) license.
	 */
	public static final int SHORT_LICENSE_DAYS = 30;

	/**
	 * Cleared by a project opened read-only; it can only take writing away, never grant it.
	 */
	private static boolean writerOverride = true;

	/**
	 * Checks out the product and its features, showing the progress and any error when
	 * showDialog is set. Names in excluded, written "-CODE_Feature", are not checked out.
	 */
	public static void verifyLicense(boolean showDialog, String[] excluded) {
		LicenseHolder.checkout(showDialog, excluded);
	}

	/**
	 * Records the activation code that LicenseManager3 validated for this computer, then checks
	 * out the product against it.
	 */
	static void verifyLicense(boolean showDialog, String[] excluded, String serialNumber, Date date) {
		// Order matters: the activation must be recorded before the checkout that is to find it.
		DefaultLicenseData.activate(serialNumber, date);
		verifyLicense(showDialog, excluded);
	}

	/**
	 * Null when the product (or NN) can be checked out, otherwise the reason it cannot.
	 */
	public static String getLicenseKey() {
		return LicenseHolder.validateLicense();
	}

	/**
	 * Null when the license server answers, otherwise the connection error.
	 */
	public static String getLicenseMessage() {
		return LicenseHolder.getInstance().getServerName();
	}

	/**
	 * One line for each user holding the product license on the server.
	 */
	public static String getLicenseUsers() {
		return LicenseHolder.getCurrentFeatureInfo();
	}

	/**
	 * The serial number the server reports for the product, used to renew the license.
	 */
	public static String getLicenseId() {
		return LicenseHolder.getProductInfo();
	}

	public static String getSerialNumber() {
		// An activated computer reports its activation serial in place of the one LicenseHolder
		// holds.
		if (DefaultLicenseData.isActivated()) {
			return DefaultLicenseData.getActivationSerial();
		}
		return LicenseHolder.getSerialNumber();
	}

	/**
	 * Days until the license expires: Integer.MAX_VALUE for a permanent license and -1 when
	 * nothing is checked out.
	 */
	public static int getDaysUntilExpiry() {
		if (!isLicensed()) {
			return -1;
		}
		// The isLicensed guard means the holder is consulted only after a checkout.
		return LicenseHolder.getInstance().getInUseCount();
	}

	public static int getDaysRemaining() {
		// Returns exactly getDaysUntilExpiry; checkSamplesPerProject compares this value with
		// SHORT_LICENSE_DAYS.
		return getDaysUntilExpiry();
	}

	/**
	 * Length of the checked out license in days; 0 when none was checked out, which the
	 * launcher takes as a product that was never activated.
	 */
	public static long getValidityDays() {
		if (!isLicensed()) {
			return 0;
		}
		// Negative holder values are raised to 0, so a holder answer of -1 also reads as a product
		// never activated.
		return Math.max(0, LicenseHolder.getExpirationTime());
	}

	/**
	 * Length of the checked out license in days, -1 when nothing is checked out. Licenses of
	 * SHORT_LICENSE_DAYS or fewer are trial licenses.
	 */
	public static long getLicenseLevel() {
		if (!isLicensed()) {
			return -1;
		}
		// Unlike getValidityDays, negative values from the holder are passed through unchanged.
		return LicenseHolder.getExpirationTime();
	}

	/**
	 * True once the product was checked out and until the license is released.
	 */
	public static boolean isLicensed() {
		return LicenseHolder.isCheckedOut();
	}

	/**
	 * True when the named product feature was checked out with the license.
	 */
	static boolean hasFeature(String name) {
		// Without a checkout every feature is false, whatever the feature set holds.
		if (!isLicensed()) {
			return false;
		}
		Set<String> features = LicenseHolder.getCheckedFeatures();
		// A null set counts as no features.
		return features != null && features.contains(name);
	}

	public static boolean isDemo() {
		// Any license lacking NON_DEMO is a demo, and so is no license at all, since hasFeature
		// then answers false.
		return !hasFeature(NON_DEMO);
	}

	public static boolean isWriterLicensed() {
		return hasFeature(WRITER);
	}

	/**
	 * Writing needs the writer license, and the project in use must not be open read-only.
	 */
	public static boolean isWriterEnabled() {
		// Clearing the override removes writing even under a writer license; setting it back
		// grants nothing without one.
		return isWriterLicensed() && writerOverride;
	}

	public static void setWriterOverride(boolean writer) {
		writerOverride = writer;
	}

	public static boolean isDbEnabled() {
		return hasFeature(DATABASE);
	}

	public static boolean isIgOnly() {
		return hasFeature(IG_ONLY);
	}

	public static boolean isAnyEnabled() {
		return hasFeature(ANY);
	}

	public static boolean isNgsEnabled() {
		return hasFeature(NGS);
	}

	public static boolean isSeqVarEnabled() {
		return hasFeature(SEQ_VAR);
	}

	/**
	 * Importing sequence variants needs the sequence-variation license.
	 */
	public static boolean isImportAllowed() {
		return isSeqVarEnabled();
	}

	public static boolean isSnpLicensed() {
		return hasFeature(ALLELIC);
	}

	public static boolean isAffymetrixEnabled() {
		return isSnpLicensed();
	}

	/**
	 * The NA edition handles Affymetrix data only.
	 */
	public static boolean isAffymetrixOnly() {
		// Depends only on the product code, not on what was checked out.
		return ProductInfo.isProductCode("NA");
	}

	/**
	 * The NR edition handles sequencing data only.
	 */
	public static boolean isNgsOnly() {
		return ProductInfo.isProductCode("NR");
	}

	/**
	 * The single-sample product, when licensed.
	 */
	public static boolean isSingleSampleEnabled() {
		// Needs both a checkout and the NS product code.
		return isLicensed() && ProductInfo.isProductCode("NS");
	}

	public static boolean isDiscoveryEnabled() {
		return hasFeature(DISCOVERY);
	}

	public static boolean isEnrichmentEnabled() {
		return hasFeature(ENRICHMENT);
	}

	public static boolean isClusteringEnabled() {
		return hasFeature(CLUSTERING);
	}

	public static boolean isStatisticalComparisonEnabled() {
		return hasFeature(STATISTICAL_COMPARISON);
	}

	public static boolean isExternalDataEnabled() {
		return hasFeature(EXTERNAL_DATA);
	}

	/**
	 * Exports, reports and analyses are closed to a demo.
	 */
	public static boolean isExportAllowed() {
		return !isDemo();
	}

	public static boolean isReportAllowed() {
		return !isDemo();
	}

	public static boolean isAnalysisAllowed() {
		return !isDemo();
	}

	/**
	 * Downloading from the sample database needs both the database and the writer license.
	 */
	public static boolean isAccessAllowed() {
		// The raw writer license is checked here, so a read-only project does not block downloads.
		return isDbEnabled() && isWriterLicensed();
	}

	/**
	 * Throws when a project of this many samples is beyond the license: a demo, or an IG-only
	 * license with SHORT_LICENSE_DAYS or fewer left, is limited to LIMITED_SAMPLES_PER_PROJECT.
	 */
	public static void checkSamplesPerProject(int count) {
		// A demo is always limited. IG-only is limited only when 30 or fewer days remain: 31 days
		// left allows any count, 30 days caps it. A permanent license reports Integer.MAX_VALUE
		// and never counts as short.
		boolean limited = isDemo() || (isIgOnly() && getDaysRemaining() <= SHORT_LICENSE_DAYS);
		// Exactly 24 samples pass and 25 throw.
		if (limited && count > LIMITED_SAMPLES_PER_PROJECT) {
			throw new AppException("This license allows a maximum of " + LIMITED_SAMPLES_PER_PROJECT
					+ " samples in a project.\nThe project has " + count + " samples.");
		}
	}

	/**
	 * Returns true, after telling the user, when the feature is closed because this is a demo;
	 * false when it may be used.
	 */
	public static boolean checkDemoFeature(Frame owner) {
		// True means blocked, so a caller stops the feature when it gets true.
		if (!isDemo()) {
			return false;
		}
		showMessage(owner, "This feature is not available in the demo version.\n"
				+ "Please contact " + ProductInfo.getSupportEmailAddress() + " for a license.",
				ProductInfo.getProductNameStatic());
		return true;
	}

	/**
	 * Shows the product, version and what the license covers.
	 */
	public static void showAboutDialog(Component owner) {
		showMessage(owner, getAboutText(), "About " + ProductInfo.getProductNameStatic());
	}

	static String getAboutText() {
		StringBuilder text = new StringBuilder();
		text.append(ProductInfo.getFullVersionString()).append("\n");
		text.append(ProductInfo.getInstance().getCopyright()).append("\n\n");
		// An unlicensed program gets one line with the demo label instead of serial, expiry and
		// modules.
		if (isLicensed()) {
			text.append("Serial number: ").append(getSerialNumber()).append("\n");
			int days = getDaysUntilExpiry();
			if (DefaultLicenseData.isActivated()) {
				// Shows the full 365-day term counted from the activation date.
				Date expiry = new Date(DefaultLicenseData.getActivationDate().getTime() + DateUtil.MILLIS_PER_DAY * 365);
				text.append("Activated until ").append(DateFormat.getDateInstance().format(expiry)).append("\n");
			} else if (days == Integer.MAX_VALUE) {
				text.append("Permanent license\n");
			} else {
				// Singular only for exactly 1, for example "in 1 day" but "in 0 days".
				text.append("License expires in ").append(days).append(days == 1 ? " day\n" : " days\n");
			}
			Set<String> features = LicenseHolder.getCheckedFeatures();
			if (features != null && !features.isEmpty()) {
				// Copied into a TreeSet so the modules are listed in sorted order.
				text.append("Licensed modules: ").append(String.join(", ", new TreeSet<String>(features))).append("\n");
			}
			if (isDemo()) {
				text.append(LicenseHolder.getDemoLabel()).append("\n");
			}
		} else {
			text.append("Unlicensed (").append(LicenseHolder.getDemoLabel()).append(")\n");
		}
		text.append("\n").append(ProductInfo.getInstance().getWebsite()).append("\n");
		text.append(ProductInfo.getSupportEmailAddress());
		return text.toString();
	}

	private static void showMessage(Component owner, String message, String title) {
		// Without a display JOptionPane would throw, so headless runs print the text to standard
		// error instead.
		if (!GraphicsEnvironment.isHeadless()) {
			JOptionPane.showMessageDialog(owner, message, title, JOptionPane.INFORMATION_MESSAGE);
		} else {
			System.err.println(message);
		}
	}
}
