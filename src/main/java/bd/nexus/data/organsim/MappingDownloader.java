/*
 * Downloads a single organism file by cutting the part of its full path that follows "Organisms"
 * and handing that relative path to an ApacheHtmlUpdater. While the download runs, it shows a
 * "Downloading" status on the application monitor (or a NullTaskMonitor when none exists), then
 * restores the previous label.
 */
package bd.nexus.data.organsim;

import app.bratetix.io.ApacheHtmlUpdater;
import app.ui.ApplicationUi;
import app.ui.ConsoleProgress;
import app.ui.InputField;
import app.ui.NullTaskMonitor;

import java.io.File;
import java.util.List;

public class MappingDownloader {
    private static final String BASE_URL = "http://www.vendor.example/";
    private static final String DATA_DIR_NAME = "nexus_data";

    /**
     * Assigned only inside download, so getDownloadErrors must not be called before download has
     * run.
     */
    ApacheHtmlUpdater downloader;

    public boolean download(String fullFileName) {
        InputField progressContainer = ApplicationUi.getInstance()
                .getMonitor();

        if (progressContainer == null)
            progressContainer = new NullTaskMonitor();

        String containerLabel = progressContainer.getText();

        String fileName = new File(fullFileName).getName();
        progressContainer.setText("Downloading " + fileName);

        // For example, with "/app/Organisms/Human/x.txt", indexOf finds "Organisms", and adding
        // its length plus 1 skips the following separator, which leaves "Human/x.txt".
        int downLoadedDirectoryIndex = "Organisms".length();
        int organismIndex = fullFileName.indexOf("Organisms");

        String relativeFileName = fullFileName.substring(organismIndex
                + downLoadedDirectoryIndex + 1);

        this.downloader = new ApacheHtmlUpdater("http://www.vendor.example/",
                "nexus_data", new ConsoleProgress("Download "
                        + relativeFileName));

        boolean res = this.downloader.updateFile("Organisms",
                relativeFileName, progressContainer);
        // The saved label is put back whether the update succeeded or not; only the boolean result
        // tells the two apart.
        progressContainer.setText(containerLabel);
        return res;
    }

    public List<String> getDownloadErrors() {
        return this.downloader.getFailures();
    }
}
