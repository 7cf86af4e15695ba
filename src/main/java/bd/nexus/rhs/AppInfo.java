package bd.nexus.rhs;

import app.framework.ProductInfo;
import nexus.data.Project;

import java.awt.Color;
import java.io.File;

/**
 * Product description for the RHS application: names, resource paths, settings folder and optional
 * feature names.
 */
public class AppInfo extends ProductInfo
{
    /**
     * AnalysisPipelines matches this code, ignoring case, to choose rank segmentation as the only
     * analysis option.
     */
    public static final String PRODUCT_CODE = "NR";

    /**
     * Returns the major product version.
     *
     * @return major version string
     */
    @Override
    protected String getMajorVersion()
    {
        // Also part of the settings folder name built in getPlatform, so changing it changes where
        // settings are read from.
        return "2.0";
    }

    /**
     * Returns the minor product version suffix.
     *
     * @return minor version string, or empty when unused
     */
    @Override
    protected String getMinorVersion()
    {
        return "";
    }

    /**
     * Returns the product name shown in the UI.
     *
     * @return product name
     */
    @Override
    protected String getProductName()
    {
        return "PG-Find";
    }

    /**
     * Returns the support email address.
     *
     * @return support email address
     */
    @Override
    protected String getSupportEmail()
    {
        return "support.au@contosolabs.example";
    }

    /**
     * Returns the product website URL.
     *
     * @return website URL
     */
    @Override
    public String getWebsite()
    {
        return "http://contosolabs.example/pg-seq-kit";
    }

    /**
     * Returns the company website URL.
     *
     * @return company website URL
     */
    @Override
    protected String getEditionName()
    {
        return "http://www.acmesoftware.example";
    }

    /**
     * Returns the product code.
     *
     * @return product code
     */
    @Override
    protected String getProductCode()
    {
        return PRODUCT_CODE;
    }

    /**
     * Returns the resource path for the application wallpaper image.
     *
     * @return resource path for the wallpaper
     */
    @Override
    protected String getProductFamilyName()
    {
        return "bd/resources/nr_wallpaper.png";
    }

    /**
     * Returns the resource path for the splash image used at startup.
     *
     * @param buildNum ignored
     * @param beta ignored
     * @return resource path for the splash image
     */
    @Override
    protected String formatVersion(boolean buildNum, boolean beta)
    {
        // Both flags are ignored, and every combination returns the same resource path.
        return "bd/resources/nr_splash.png";
    }

    /**
     * Returns the resource path for the 32 pixel application icon.
     *
     * @return resource path for the icon
     */
    @Override
    protected String getLargeIconResource()
    {
        return "bd/resources/nr_icon_32.png";
    }

    /**
     * Returns the user settings directory path used by this application.
     *
     * @return settings directory path
     */
    @Override
    protected String getPlatform()
    {
        // The major version is appended with no separator, so with "2.0" the hidden folder name
        // ends in "2.0".
        return System.getProperty("user.home") + File.separator + ".pg-find" + getMajorVersion();
    }

    /**
     * Returns the primary brand color for the application.
     *
     * @return application brand color
     */
    @Override
    protected Color getBrandColorValue()
    {
        return Color.BLACK;
    }

    /**
     * Returns the copyright text shown in about/version displays.
     *
     * @return copyright text
     */
    @Override
    public String getCopyright()
    {
        return "Copyright Acme Software, Inc. 2019";
    }

    /**
     * Returns the file name of the bundled quick start guide.
     *
     * @return quick start guide file name
     */
    @Override
    public String getLicenseType()
    {
        return "PG-Find Quick Start Guide.PDF";
    }

    /**
     * Returns the name of the bundled application help PDF.
     *
     * @return help file name
     */
    @Override
    public String getHelpName()
    {
        return "PG-Find User Manual.pdf";
    }

    /**
     * Returns the small icon resource name.
     *
     * @return icon resource name
     */
    @Override
    public String getIconResource()
    {
        return "bd/resources/nr_16.gif";
    }

    /**
     * Returns whether a file is a project directory.
     *
     * @param file candidate file or directory
     * @return true when the file can be opened by this app
     */
    @Override
    public boolean isProductFile(File file)
    {
        // Only project directories count as files this application can open.
        return Project.isProjectDirectory(file);
    }

    /**
     * Returns the support contact page URL.
     *
     * @return support URL
     */
    @Override
    public String getSupportUrl()
    {
        return "http://contosolabs.example/pg-seq-kit-contact";
    }

    /**
     * Returns the optional feature names supported by this application.
     *
     * @return optional feature names
     */
    @Override
    public String[] getAdditionalInfo()
    {
        // The trailing comma is allowed in a Java array initializer and adds no element, so the
        // array holds four names.
        return new String[]{
                "Writer",
                "Allelic_processing",
                "Discovery",
                "Non_Demo",
        };
    }
}
