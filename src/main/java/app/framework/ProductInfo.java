/*
 * Describes the running product: subclasses supply names, versions, icons and file recognition.
 * One instance, installed with setInstance, backs the static accessors used across the
 * application. Most static accessors dereference that instance directly and so need setInstance
 * first. getSupportEmailAddress and isProductCode check for null instead.
 */
package app.framework;

import java.awt.Color;
import java.io.File;

public abstract class ProductInfo {
	public static final String SUPPORT_EMAIL = "support@company.example";
	public static String EXPORT_DIR_KEY = "export.dir";
	private static String buildVersion;
	public static final String UNKNOWN_VERSION = "999999";
	protected static final String COPYRIGHT_PREFIX = "Copyright Acme Corp. ";

	protected abstract String getMajorVersion();

	protected abstract String getMinorVersion();

	protected abstract String getProductName();

	protected abstract String getEditionName();

	protected String getSupportEmail() {
		return SUPPORT_EMAIL;
	}

	public String getWebsite() {
		return "http://www.company.example";
	}

	protected abstract String getProductCode();

	protected abstract String getProductFamilyName();

	protected abstract String formatVersion(boolean withBuild, boolean withEdition);

	protected abstract String getLargeIconResource();

	protected abstract String getPlatform();

	protected abstract Color getBrandColorValue();

	/**
	 * copyright string
	 */
	public String getCopyright() {
		return COPYRIGHT_PREFIX + "2018";
	}

	public abstract String getLicenseType();

	/**
	 * name used for help
	 */
	public abstract String getHelpName();

	public abstract String getIconResource();

	/**
	 * Used by the file chooser view to tell whether a directory is a product file.
	 */
	public abstract boolean isProductFile(File dir);

	public String[] getAdditionalInfo() {
		return new String[0];
	}

	protected String readImplementationVersion() {
		// getClass() is the concrete subclass, so the version comes from the manifest of that
		// subclass's package and is null when the manifest has no such entry.
		return getClass().getPackage().getImplementationVersion();
	}

	protected String getSupportUrl() {
		return "http://www.company.example/product-support/";
	}

	private static ProductInfo instance;

	public static void setInstance(ProductInfo f) {
		ProductInfo.instance = f;
	}

	public static ProductInfo getInstance() {
		return ProductInfo.instance;
	}

	public static String getVersionString(boolean withBuild, boolean withEdition) {
		return instance.formatVersion(withBuild, withEdition);
	}

	/**
	 * For example name Tool, major 5, minor 2 and build 1234 give Tool 5.2 (build 1234 ).
	 */
	public static String getFullVersionString() {
		return getProductNameStatic() + " " + getMajorVersionStatic() + "." +
				getMinorVersionStatic() + " (build " + getBuildVersion() + " )";
	}

	public static String getMajorVersionStatic() {
		return instance.getMajorVersion();
	}

	public static String getMinorVersionStatic() {
		return instance.getMinorVersion();
	}

	/**
	 * Major 5 with minor 2 gives 5.2; a null or empty minor gives just 5.
	 */
	public static String getVersionNumber() {
		if(getMinorVersionStatic() != null && !getMinorVersionStatic().isEmpty())
			return getMajorVersionStatic() + "." + getMinorVersionStatic();
		else
			return getMajorVersionStatic();
	}

	public static String getSupportEmailAddress() {
		// Falls back to the SUPPORT_EMAIL constant when no instance is installed.
		return instance != null ? instance.getSupportEmail() : SUPPORT_EMAIL;
	}

	public static String getProductNameStatic() {
		return instance.getProductName();
	}

	public static String getEdition() {
		return instance.getEditionName();
	}

	public static void setBuildVersion(String b){
		buildVersion = b;
	}


	/**
	 * A value set by setBuildVersion wins, then the manifest version, then UNKNOWN_VERSION, which
	 * isDevelopmentBuild treats as a development build.
	 */
	public static String getBuildVersion(){
		if(buildVersion != null)
			return buildVersion;

		String iv = instance.readImplementationVersion();
		return iv != null ? iv : UNKNOWN_VERSION;
	}

	public static boolean isDevelopmentBuild(){
		return UNKNOWN_VERSION.equals(getBuildVersion());    
	}

	public static String getProductFamilyNameStatic() {
		return instance.getProductFamilyName();
	}


	/**
	 * Returns the large icon resource, which MacAppListener loads as the dock image.
	 */
	public static String getDistributionStatic() {
		return instance.getLargeIconResource();
	}

	public static String getPlatformStatic() {
		return instance.getPlatform();
	}

	public static String getHelpNameStatic() {
		return instance.getHelpName();
	}

	public static String getProductCodeStatic() {
		return instance.getProductCode();
	}

	public static boolean isProductCode(String productCode) {
		// Returns false when no instance is installed.
		return instance != null && productCode.equals(instance.getProductCode());
	}

	public static Color getBrandColor() {
		return instance.getBrandColorValue();
	}

	public static String getLicenseTypeStatic() {
		return instance.getLicenseType();
	}

	public static String getSupportUrlStatic() {
		return instance.getSupportUrl();
	}

}
