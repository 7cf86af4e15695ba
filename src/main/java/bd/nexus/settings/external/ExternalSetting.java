/*
 * Settings for a segmentation step run by an external process. Each entry under the segmentation
 * directory becomes one setting, registered under a name prefixed with "External-". Its source is
 * an ExternalSegmenter built from the bare entry name.
 */
package bd.nexus.settings.external;

import app.nexus.process.ExternalSegmenter;
import app.nexus.process.Segmenter;
import bd.nexus.settings.SettingsBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExternalSetting extends SettingsBase {
    private String processName;

    public ExternalSetting(String name) {
        super("External-" + name);

        processName = name;
    }

    @Override
    protected void initSettings() { }

    @Override
    protected Segmenter createSource() {
        return new ExternalSegmenter(processName);
    }

    public static List<ExternalSetting> listExternalSettings() {
        File dir = new File(ExternalSegmenter.segmentationDirectory());

        // A missing directory yields an empty list.
        if (!dir.exists()) {
            return new ArrayList<>(0);
        }
        File[] files = dir.listFiles();

        List<ExternalSetting> list = new ArrayList<>(files.length);

        // Every entry becomes a setting, files and folders alike, with its name taken as it
        // stands.
        for (File file : files) {
            list.add(new ExternalSetting(file.getName()));
        }
        return list;
    }
}
