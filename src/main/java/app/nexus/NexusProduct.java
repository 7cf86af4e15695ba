/*
 * Gives the framework the fixed data it asks for through ProductInfo's getter overrides: versions,
 * names, icons, brand colour and licensed features. Two answers depend on state. The wallpaper
 * switches on LicenseManager2.isWriterEnabled(). The settings folder path is built from the user's
 * home directory and the major version through getFolderSuffix. isProductFile ties the product to
 * project directories.
 */
package app.nexus;

import app.framework.ProductInfo;
import app.framework.license.LicenseManager2;
import nexus.data.Project;

import java.awt.Color;
import java.io.File;

/**
 * Describes the Nexus Copy Number product to the framework. As in the other products, several
 * getters return resource paths or file names: formatVersion gives the splash image, getEditionName
 * the web site, getLicenseType the quick start guide and getProductFamilyName the wallpaper.
 */
public class NexusProduct extends ProductInfo
{
    /**
     * Public, so other code can use the product code without an instance.
     */
    public static final String PRODUCT_CODE = "NX";

    /**
     * One shared Color instance, returned by getBrandColorValue on every call.
     */
    private static final Color BRAND_COLOR = new Color(0, 51, 153);

    public NexusProduct() { }

    @Override
    protected String getMajorVersion() {
        // Also feeds getFolderSuffix, so changing it moves the settings folder to a new path and
        // leaves the old settings where they were.
        return "9.0";
    }

    @Override
    protected String getMinorVersion() {
        return "";
    }

    @Override
    protected String getProductName() {
        return "Nexus Copy Number";
    }

    @Override
    protected String getEditionName() {
        return "http://www.product-site.example";
    }

    @Override
    protected String getProductCode() {
        return PRODUCT_CODE;
    }

    @Override
    protected String getProductFamilyName() {
        // The reader wallpaper is used when writing is not licensed.
        if (!LicenseManager2.isWriterEnabled()) {
            // Checked on every call, so a change in the writer license shows the next time the
            // path is requested.
            return "bd/resources/nexus_wallpaper_reader.png";
        }
        return "bd/resources/nexus_wallpaper.png";
    }

    @Override
    protected String formatVersion(boolean withBuild, boolean withEdition) {
        // Both flags are ignored; this always returns the splash image path.
        return "bd/resources/nexus_splash.png";
    }

    @Override
    protected String getLargeIconResource() {
        return "bd/resources/nexus_32.gif";
    }

    /**
     * Appended to the per-user settings folder name, so each major version keeps its own settings.
     */
    protected String getFolderSuffix() {
        return getMajorVersion();
    }

    @Override
    protected String getPlatform() {
        // e.g. "<home>/.nexus9.0"
        return System.getProperty("user.home") + File.separator + ".nexus" + getFolderSuffix();
    }

    @Override
    protected Color getBrandColorValue() {
        return BRAND_COLOR;
    }

    @Override
    public String getLicenseType() {
        return "Nexus Copy Number Quick Start Guide.pdf";
    }

    @Override
    public String getHelpName() {
        return "Nexus Copy Number User Manual.pdf";
    }

    @Override
    public String getIconResource() {
        return "bd/resources/nexus_16.gif";
    }

    @Override
    public boolean isProductFile(File file) {
        // Any directory that Project.isProjectDirectory accepts counts as this product's file.
        return Project.isProjectDirectory(file);
    }

    /**
     * A new array on every call, so a caller that changes it does not affect later calls.
     */
    @Override
    public String[] getAdditionalInfo() {
        // Features this product module checks out
        return new String[] {
            LicenseManager2.WRITER,
            LicenseManager2.ALLELIC,
            LicenseManager2.DISCOVERY,
            LicenseManager2.NON_DEMO,
            LicenseManager2.DATABASE,
            LicenseManager2.NGS,
            LicenseManager2.SEQ_VAR,
            LicenseManager2.ENRICHMENT,
            LicenseManager2.CLUSTERING,
            LicenseManager2.STATISTICAL_COMPARISON,
            LicenseManager2.EXTERNAL_DATA,
        };
    }
}
