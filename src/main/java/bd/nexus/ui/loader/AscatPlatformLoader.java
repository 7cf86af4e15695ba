/*
 * Adds a platform choice to the file-selection panel for analyses without a matched normal. The
 * combo is filled from AscatPlatforms for the panel's array type. The chosen platform decides
 * whether the selection is valid, is stamped onto every returned FileSpec under the "Platform"
 * key, and on the no-correction path picks the systematic-correction file written into the saved
 * settings. layoutComponents must run before the other overrides, since each of them reads the
 * combo it creates.
 */
package bd.nexus.ui.loader;

import bratetix.settings.Setting;
import bratetix.settings.SettingsLoader;
import app.bratetix.FileSpec;
import nexus.ascat.AscatPlatforms;
import nexus.data.BuildSource;
import nexus.data.Project;
import bd.nexus.settings.AnalysisSettingsBase;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

public abstract class AscatPlatformLoader extends FileSelectionPanel {
    private JComboBox platformCombo;

    public AscatPlatformLoader(JDialog dialog, String title, Project project) {
        super(dialog, title, project);
    }

    @Override
    protected void layoutComponents() {
        add(new JLabel(
                "Data loaded from here will be processed using ASCAT 2.1 without matched normal."),
                "span, wrap");
        // The order of these calls fixes the rows: explanatory note, platform row, buttons, then
        // the file table.
        buildPlatformRow();
        addButtonPanel();
        addTablePane();
    }

    private void buildPlatformRow() {
        JLabel platformLabel = new JLabel("Platform");
        add(platformLabel);

        // The list depends only on getArrayType(), so the combo is filled once at layout time and
        // is not refreshed afterwards.
        String[] platforms = AscatPlatforms.getPlatforms(getArrayType());
        platformCombo = new JComboBox(platforms);
        add(platformCombo, "span, wrap");
    }

    private String selectedPlatform() {
        return (String) platformCombo.getSelectedItem();
    }

    @Override
    boolean isValidSelection() {
        boolean isValid = super.isValidSelection();
        // A null item means the combo has nothing selected, for example when the array type yields
        // no platforms; such a selection is rejected even when files are chosen.
        isValid = isValid && (selectedPlatform() != null);
        return isValid;
    }

    @Override
    ArrayList<FileSpec> getResults() {
        ArrayList<FileSpec> files = super.getResults();
        // Every FileSpec gets the same platform value, read at the moment the results are
        // collected rather than when the files were picked.
        for (FileSpec fileSpec : files) {
            fileSpec.fileMap.put("Platform", selectedPlatform());
        }
        return files;
    }

    @Override
    protected void onNoCorrection() {
        SettingsLoader loader = new SettingsLoader();
        // The cast below assumes the settings loaded for this array type are an
        // AnalysisSettingsBase.
        Setting setting = loader.loadType(getArrayType());
        ((AnalysisSettingsBase)setting).setAnalysisName("ASCAT 2.1");
        final String platform = selectedPlatform();
        final String organism = BuildSource.getCurrentInstance().getOrganism();
        final String build = BuildSource.getCurrentInstance().getAssembly();
        String correctionFilePath = AscatPlatforms.getSystematicCorrectionPath(platform,
                organism, build);
        // A null or blank path such as "  " selects the "None" option with no file; any other path
        // is wrapped as a File for the quadratic correction option.
        if (correctionFilePath == null || "".equals(correctionFilePath.trim())) {
            ((AnalysisSettingsBase)setting).setFileOption("None",
                    null);
        } else {
            ((AnalysisSettingsBase)setting).setFileOption("Quadratic Correction",
                    new File(correctionFilePath));
        }
        // Saving comes last, so the analysis name and the file option are written together.
        loader.saveSettings();
    }
}
