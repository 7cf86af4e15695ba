/*
 * Describes the product to the framework by overriding ProductInfo: a product code, version
 * strings, a display name, resource paths for wallpaper, splash and icon images, a per-user
 * directory path, a brand color, document file names and the feature names the product requires.
 * Each getter returns a fixed value except the wallpaper choice, which depends on the license
 * state at the time of the call.
 */
package bd.nexmeth;

import app.framework.ProductInfo;
import app.framework.license.LicenseManager2;
import nexus.data.Project;

import java.awt.Color;
import java.io.File;

public class MethylationApp extends ProductInfo
{


    /**
     * Returned by getProductCode.
     */
    public static final String
        APP_CODE = "NM";
    private static final Color
        BRAND_COLOR = new Color(92, 13, 93);




    public MethylationApp() { }


    @Override
    protected String getMajorVersion() {
        return "1.0";
    }

    @Override
    protected String getMinorVersion() {
        return " Beta";
    }

    @Override
    protected String getProductName() {
        return "Nexus Methylation";
    }

    @Override
    protected String getEditionName() {
        return "http://www.product-site.example";
    }

    @Override
    protected String getProductCode() {
        return APP_CODE;
    }

    @Override
    protected String getProductFamilyName() {
        // Picks the first image only when both isDiscoveryEnabled and isDbEnabled are true; the
        // check runs on every call, so a license change alters later results.
        if ((LicenseManager2.isDiscoveryEnabled() && LicenseManager2.isDbEnabled()))  {
            return "bd/resources/nexus_meth_db_wallpaper.png";
        } else {
          return "bd/resources/nexus_meth_wallpaper.png";
        }
    }

    @Override
    protected String formatVersion(boolean includesEdition, boolean includeBuild) {
        // Ignores both flags and returns the splash image path.
        return "bd/resources/nexus_meth_splash.jpg";
    }

    @Override
    protected String getLargeIconResource() {
        return "bd/resources/nexus_meth_icon.gif";
    }

    @Override
    protected String getPlatform() {
        // Joins the home directory, a dot-named folder and the major version, e.g. home /home/user
        // gives /home/user/.nexusmeth1.0 on Unix-like systems.
        return System.getProperty("user.home")+File.separator+".nexusmeth"+getMajorVersion();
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
       return "bd/resources/nexus_meth_icon_16.gif";
    }

    @Override
    public boolean isProductFile(File file) {
        return Project.isProjectDirectory(file);
    }


    /**
     * A new eleven-element array is built on each call, so callers may change it without affecting
     * later calls; the trailing comma adds no element.
     */
    @Override
    public String[] getAdditionalInfo(){
        // Features this product module requires
        return new String[] {
            "Writer",
            "Discovery",
            "Non_Demo",
            "Enrichment_Analysis",
            "Clustering_Tool",
            "Predictive_Power_Tool",
            "Survival_Predictive_Power",
            "Factor_Enrichment_Tool",
            "External_Data_Integration",
            "KM_plots_generator",
            "Statistical_Comparison_Tool",
        };
    }

}
