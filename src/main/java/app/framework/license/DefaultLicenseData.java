/*
 * The validated activation code is kept in static fields shared by every instance; each instance
 * adds its own check-in time, checkout flag and last error. Every licensing answer starts from
 * getExpiryDate. That is the activation date plus 365 days, cut to the check-in time when that is
 * earlier, or null when no code is recorded or isActivated finds no days left. isLicenseValid
 * compares that expiry with the current time, and the product, feature, count and date queries
 * build on it. checkFeature is the only path that sets checkedOut; release clears it.
 */
package app.framework.license;

import app.framework.ProductInfo;
import app.util.DateUtil;

import java.text.DateFormat;
import java.util.Date;

/**
 * License manager of the activation-code products (NA and NR), which have no license server.
 * The product and its features are licensed only while LicenseManager3 has validated an
 * activation code for this computer and the code has days left; a check-in time set through
 * setCheckinTime can end the license earlier, never later.
 */
public class DefaultLicenseData implements LicenseManager {

	/**
	 * Serial number and issue date of the activation code that LicenseManager3 validated.
	 */
	private static String activationSerial;
	/**
	 * Null until activate is called, and every query below depends on it.
	 */
	private static Date activationDate;

	private String storageName;
	private String licenseFile;
	/**
	 * Starts empty, so getLastError returns an empty string until a failure or reportError sets
	 * it.
	 */
	private String lastError = "";
	private boolean checkedOut;
	private Date checkinTime;

	public DefaultLicenseData(String storageName) {
		this.storageName = storageName;
	}

	/**
	 * Records the activation code validated for this computer: its license serial number and
	 * the date it was issued. The code runs for a year from that date.
	 */
	static void activate(String serialNumber, Date date) {
		// These are static fields, so the code recorded here applies to every DefaultLicenseData
		// instance.
		activationSerial = serialNumber;
		activationDate = date;
	}

	/**
	 * True while a recorded activation code has days left.
	 */
	static boolean isActivated() {
		return activationDate != null && DateUtil.daysLeft(activationDate) > 0;
	}

	static String getActivationSerial() {
		// Hides the serial once the code has no days left, even though the field still holds it.
		return isActivated() ? activationSerial : null;
	}

	static Date getActivationDate() {
		return isActivated() ? activationDate : null;
	}

	private Date getExpiryDate() {
		Date date = getActivationDate();
		if (date == null) {
			return null;
		}
		// The code runs 365 days from issue. A check-in time 10 days after issue gives a 10-day
		// license instead, while one after the 365 days is ignored.
		Date expiry = new Date(date.getTime() + DateUtil.MILLIS_PER_DAY * 365);
		if (checkinTime != null && checkinTime.before(expiry)) {
			expiry = checkinTime;
		}
		return expiry;
	}

	@Override
	public boolean isLicenseValid() {
		Date expiry = getExpiryDate();
		// Requires the expiry to be strictly after now, so an expiry equal to the current
		// millisecond already counts as invalid.
		return expiry != null && expiry.after(new Date());
	}

	@Override
	public boolean isCheckedOutLocally() {
		return checkedOut;
	}

	@Override
	public void setLicenseFile(String fname) {
		licenseFile = fname;
	}

	@Override
	public boolean checkoutLicense(String pcode, String productCode) {
		if (!isLicenseValid()) {
			// Success here does not set checkedOut; only checkFeature does.
			lastError = "No valid activation code for " + productCode + " on this computer.";
			return false;
		}
		return true;
	}

	@Override
	public String getLastError() {
		return lastError;
	}

	@Override
	public void reportError(String msg) {
		lastError = msg;
	}

	@Override
	public boolean isProductLicensed(String prod) {
		return isLicenseValid() && ProductInfo.isProductCode(prod);
	}

	/**
	 * The activation code covers this product ("CODE") and its features ("CODE_Feature").
	 */
	@Override
	public boolean checkFeature(String featureName, String ver) {
		if (!isLicenseValid()) {
			lastError = "No valid activation code for " + featureName + " on this computer.";
			return false;
		}
		String code = ProductInfo.getProductCodeStatic();
		// With product code NA, "NA" and "NA_Writer" pass. "NAX" fails because the underscore is
		// required, and "NR_Writer" fails because the code differs.
		if (featureName.equals(code) || featureName.startsWith(code + "_")) {
			// A matching feature marks the license checked out until release is called.
			checkedOut = true;
			return true;
		}
		lastError = "The activation code does not cover " + featureName + ".";
		return false;
	}

	@Override
	public String getStorageType() {
		// storageName wins once it is set, in the constructor or by setLocalFile; licenseFile is
		// used only when storageName is null.
		return storageName == null ? licenseFile : storageName;
	}

	@Override
	public void setLocalFile(String localFile) {
		storageName = localFile;
	}

	@Override
	public int getLicenseCount() {
		// One seat while the license is valid, none otherwise.
		return isLicenseValid() ? 1 : 0;
	}

	@Override
	public boolean release() {
		checkedOut = false;
		return true;
	}

	/**
	 * Days left on the activation code, -1 when there is none.
	 */
	@Override
	public int getInUseCount() {
		if (!isLicenseValid()) {
			return -1;
		}
		// Counts from now to the expiry, which may have been shortened, so a check-in time lowers
		// this count too.
		return DateUtil.toDays(getExpiryDate().getTime() - new Date().getTime());
	}

	/**
	 * An activated computer shares its license with no other user.
	 */
	@Override
	public String getFeatureInfo(String productCode) {
		return "";
	}

	@Override
	public String getProductInfo(String prod, String ver) {
		// The serial is reported only while the license is valid and for a product code
		// ProductInfo accepts; otherwise the result is empty.
		return isProductLicensed(prod) ? getActivationSerial() : "";
	}

	/**
	 * There is no server to fail.
	 */
	@Override
	public String getServerName() {
		return null;
	}

	@Override
	public String getLicensePath() {
		String serial = getActivationSerial();
		return serial == null ? "" : serial;
	}

	@Override
	public String getLicenseType() {
		Date expiry = getExpiryDate();
		// Reports the expiry, formatted for the default locale, as the license type.
		return expiry == null ? "Unknown" : DateFormat.getDateInstance().format(expiry);
	}

	@Override
	public String getFeatureVersion(String prod) {
		Date date = getActivationDate();
		return date == null || !ProductInfo.isProductCode(prod) ? "" : DateFormat.getDateInstance().format(date);
	}

	/**
	 * Days the activation code runs in all, -1 when there is none.
	 */
	@Override
	public long getExpiration() {
		Date date = getActivationDate();
		// An activation that still has days left but whose check-in time has already passed also
		// gives -1 here.
		if (date == null || !isLicenseValid()) {
			return -1;
		}
		// Measured from the issue date, so an unshortened code spans 365 days and an earlier
		// check-in gives fewer.
		return DateUtil.toDays(getExpiryDate().getTime() - date.getTime());
	}

	@Override
	public void setCheckinTime(String prod, Date expiration) {
		// prod is not kept, so the time applies to every product queried through this instance.
		checkinTime = expiration;
	}
}
