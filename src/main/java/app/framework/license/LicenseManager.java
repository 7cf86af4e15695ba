package app.framework.license;

import java.util.Date;

/**
 * Hides the license implementation from the regular processing for obtaining the
 * appropriate grant to use the functionality of the framework.
 */
public interface LicenseManager {

	boolean isLicenseValid();

	boolean isCheckedOutLocally();

	void setLicenseFile(String fname);

	/**
	 * LicenseHolder passes the local license file name first and the product code second.
	 */
	boolean checkoutLicense(String pcode, String productCode);

	String getLastError();

	void reportError(String msg);

	boolean isProductLicensed(String prod);

	/**
	 * LicenseHolder treats a true result as the feature being licensed at that version.
	 */
	boolean checkFeature(String featureName, String ver);

	String getStorageType();

	void setLocalFile(String localFile);

	int getLicenseCount();

	boolean release();

	int getInUseCount();

	String getFeatureInfo(String productCode);

	String getProductInfo(String prod, String ver);

	String getServerName();

	String getLicensePath();

	String getLicenseType();

	String getFeatureVersion(String prod);

	long getExpiration();

	void setCheckinTime(String prod, Date expiration);
}
