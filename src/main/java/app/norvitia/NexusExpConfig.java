/*
 * Fills the framework's ProductInfo hooks with fixed values: version "3.0" with no minor part, the
 * product name and code, image and PDF resource names, a per-user folder and a brand color.
 */
package app.norvitia;

import app.framework.ProductInfo;

import java.awt.Color;
import java.io.File;

public class NexusExpConfig extends ProductInfo {

    @Override
    protected String getMajorVersion() {
        return "3.0";
    }

    @Override
    protected String getMinorVersion() {
        return "";
    }

    @Override
    protected String getProductName() {
        return "Nexus Expression";
    }

    @Override
    protected String getEditionName() {
        return "http://www.vendor.example";
    }

    @Override
    protected String getProductFamilyName() {
        return "bd/resources/nexus_exp_wallpaper_olive_green.png";
    }

    @Override
    protected String formatVersion(boolean withBuild, boolean withEdition) {
        return "bd/resources/nexus_expression_splash.jpg";
    }

    @Override
    protected String getLargeIconResource() {
        return "bd/resources/nxe_icon.gif";
    }

    @Override
    protected String getPlatform() {
        // Folder ".nexusexpression" in the user's home directory, joined with the platform
        // separator.
        return System.getProperty("user.home") + File.separator + ".nexusexpression";
    }

    @Override
    public String getLicenseType() {
        return "Nexus Expression Quick Start Guide.pdf";
    }

    @Override
    public String getProductCode() {
        return "NE";
    }

    @Override
    public String getHelpName() {
        return "Nexus Expression User Manual.pdf";
    }

    @Override
    public Color getBrandColorValue() {
        // Dark green, RGB 0, 77, 0.
        return new Color(0, 77, 0);
    }

    @Override
    public boolean isProductFile(File file) {
        // A file counts as this product's file exactly when Project.isProject accepts it.
        return Project.isProject(file);
    }

    @Override
    public String getIconResource() {
        return "bd/resources/nxe_icon_16.gif";
    }

    @Override
    public String[] getAdditionalInfo() {
        // Two fixed flags handed to the framework as extra product information.
        return new String[] { "Non_Demo", "IG_ONLY" };
    }
}
