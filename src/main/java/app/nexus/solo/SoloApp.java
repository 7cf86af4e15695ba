/*
 * Supplies the product settings for the Nexus Solo launch: product code "NS", product name, image
 * resource paths, brand color and a per-user folder.
 */
package app.nexus.solo;

import app.framework.ProductInfo;
import app.framework.license.LicenseManager2;
import app.nexus.NexusProduct;

import java.awt.Color;
import java.io.File;

public class SoloApp extends NexusProduct {

    public static final String productCode = "NS";

    @Override
    protected String getProductName() {
        return "Nexus Solo";
    }

    @Override
    protected String formatVersion(boolean x, boolean y) {
        return "bd/resources/nxs_splash.png";
    }

    @Override
    protected String getLargeIconResource() {
        return "bd/resources/nxs_icon_32.png";
    }

    @Override
    public String getProductCode() {
        return productCode;
    }

    @Override
    protected String getProductFamilyName() {
        // When writing is not enabled by the license, the reader wallpaper image is returned.
        if(!LicenseManager2.isWriterEnabled()) {
            return "bd/resources/nxs_wallpaper_reader.png";
        }
        return "bd/resources/nxs_wallpaper.png";
    }

    @Override
    public Color getBrandColorValue() {
        return Color.BLACK;
    }

    @Override
    protected String getPlatform() {
        // Resolves to a ".nexus-solo" folder in the user's home directory with getFolderSuffix
        // appended.
        return System.getProperty("user.home") + File.separator + ".nexus-solo" + getFolderSuffix();
    }

    public static boolean isSoloApp() {
        // True only when the running product's code is "NS".
        return productCode.equals(ProductInfo.getProductCodeStatic());
    }

    @Override
    public String getIconResource() {
        return "bd/resources/nxs_icon_16.png";
    }

    @Override
	public String[] getAdditionalInfo() {
        return new String[] {
            "ASCAT_Algorithm",
            "Writer",
            "Allelic_processing",
            "ANY",
            "IG_ONLY",
            "DB",
            "Non_Demo",
            "NGS",
            "Seq_Var"
        };
    }

}
