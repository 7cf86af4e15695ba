/*
 * Lists update archives on the download server and selects one to fetch. checkForUpdate first
 * looks for a newer build of the exact current version, and otherwise for the lowest newer minor
 * version within the current major. download then fetches the file chosen by that call.
 * getUpdateLabel separately reports whether any archive for the next major version exists. Listing
 * failures are not thrown; the first message is stored and read back through getLatestName.
 */
package app.framework.autoupdate;

import app.framework.ProductInfo;
import app.bratetix.io.ApacheHtmlUpdater;
import app.ui.InputField;

import java.awt.Frame;
import java.io.File;
import java.util.List;

/**
 * Class checks for updates, and retrieving it if necessary
 * Uses ApacheHtmlUpdater to download files
 * If updater could not obtain file, it holds error message. Use getLatestName() to see it.
 */

public class UpdateChecker {
    private String prefix;
    private String currentVersion;
    private String latestName = "";
    private ApacheHtmlUpdater downloader;
    private String downloadFile;
    private boolean patchUpdate;
    private String updateDir;


    public UpdateChecker(String prefix, String version, InputField id) {
        this.prefix = prefix;
        currentVersion = version;
        String updDir = System.getProperty("update_dir");
        // The remote directory defaults to "updates" unless the update_dir system property is set.
        updateDir = updDir == null ? "updates" : updDir;
        downloader = new ApacheHtmlUpdater(getBaseUrl(), "downloads", id);
    }

    /**
     * The download server, "update_url" when that system property is set.
     */
    private static String getBaseUrl() {
        return System.getProperty("update_url", "http://www.vendor.example/");
    }

    /**
     * Checks for updates, and return true if new version available
     *
     * @return - true, if new version available
     */
    public boolean checkForUpdate() {
        // The downloader collects failures instead of throwing, so they are checked right after
        // listing.
        String[] remoteFiles = downloader.listRemoteFiles(updateDir);
        List errors = downloader.getFailures();
        if (errors.size() > 0) {
            setLatestName((String) errors.get(0));
            return false;
        }

        Version currentVer = Version.parse(currentVersion);
        int lastMinorVersion = currentVer.getMinor();
        for (String s : remoteFiles) {
            //search patch updates only for current version line
            if (s.startsWith(prefix + currentVersion) && s.endsWith(".zip")) {
                int build = parseBuildNumber(s);
                ProductInfo pi = ProductInfo.getInstance();
                int myBuild = Integer.parseInt(ProductInfo.getBuildVersion());
                if (build > myBuild) {
                    downloadFile = s;
                    patchUpdate = false;
                    return true;
                }
            }

            //updates to the nearest newer minor version of the current major version
            if (s.startsWith(prefix + currentVer.getMajor()) && s.endsWith(".zip")) {
                // Reads the minor version between the first "." and the first "_"; for example,
                // "App3.4_10.zip" gives 4.
                int minVer = Integer.parseInt(s.substring(s.indexOf(".") + 1, s.indexOf("_")));
                if (minVer > currentVer.getMinor()) {
                    // lastMinorVersion starts at the current minor, so the first newer file is
                    // accepted. After that, only a smaller newer minor replaces it. With current
                    // 3.2 and files 3.5 and 3.3, the result is 3.3.
                    if (lastMinorVersion == currentVer.getMinor() || lastMinorVersion > minVer) {
                        this.downloadFile = s;
                        lastMinorVersion = minVer;
                        patchUpdate = true;
                    }
                }
            }
        }
        // True only if a newer minor was chosen; the same-version build case has already returned
        // true above.
        return lastMinorVersion != currentVer.getMinor();
    }

    public String getUpdateLabel() {
        String[] remoteFiles = downloader.listRemoteFiles(updateDir);
        if (remoteFiles != null) {
            Version currentVer = Version.parse(currentVersion);
            // Looks for archives of the next major version, for example "App4" when the current
            // version is 3.x.
            String prefix = this.prefix + (currentVer.getMajor() + 1);
            for (String s : remoteFiles) {
                if (s.startsWith(prefix) && s.endsWith(".zip")) {
                    return ProductInfo.getProductNameStatic() + " " + (currentVer.getMajor() + 1);
                }
            }
            return null;
        }
        // Reached only when the listing returned null; the first failure message is kept for
        // getLatestName.
        if (downloader.getFailures().size() > 0) {
            setLatestName((String) downloader.getFailures().get(0));
            return null;
        }
        return null;
    }

    private int parseBuildNumber(String filename) {
        // The build number is the text between the first "_" and the next "." after it, for
        // example "145" in "App3.2_145.zip".
        int start = filename.indexOf("_") + 1;
        return Integer.parseInt(filename.substring(start, filename.indexOf(".", start)));
    }

    /**
     * Downloads the selected update file
     *
     * @param targetDir - target file; the download is saved in its parent directory under its name
     * @param owner - owner frame
     * @param mInputField - input field passed to the downloader
     * @return result of the download
     */
    public boolean download(File targetDir, Frame owner, InputField mInputField) {
        // The URL is the base URL, then "downloads/", the update directory, and the file chosen by
        // checkForUpdate.
        String srcURL = getBaseUrl() + "downloads/" + updateDir + "/" + downloadFile;
        return downloader.updateFileAsSafely(targetDir.getAbsoluteFile().getParent(), srcURL, targetDir.getName(), mInputField, false);
    }

    public boolean isPatchUpdate() {
        return patchUpdate;
    }

    public String getUpdateName() {
        //remove .zip at end
        return downloadFile.substring(0, downloadFile.length() - 4);
    }

    public String getLatestName() {
        return latestName;
    }

    /**
     * Despite its name, this stores the first listing failure message, which getLatestName
     * returns.
     */
    protected void setLatestName(String errorMessage) {
        this.latestName = errorMessage;
    }
}
