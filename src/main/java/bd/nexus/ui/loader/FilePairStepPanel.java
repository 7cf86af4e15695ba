/*
 * A loader step for paired samples. The user picks experiment files and an equal number of control
 * files, and each experiment file is matched to the control file at the same position. The step's
 * layout holds only a file picker stacked vertically, and changes in the picker toggle the step's
 * controls. getResults turns each pair into a FileSpec named after the experiment file, storing
 * the two paths under "File" and "Matched File" together with the step's array type.
 */
package bd.nexus.ui.loader;

import app.bratetix.FileSpec;
import app.bratetix.ui.FileSelectionPanel;
import nexus.data.Project;
import app.nexus.solo.SoloApp;
import app.ui.FileDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JDialog;

abstract class FilePairStepPanel extends bd.nexus.ui.loader.FileSelectionPanel
{
    /**
     * This is the picker type from app.bratetix.ui, distinct from this class's same-named
     * superclass in this package.
     */
    private FileSelectionPanel filePicker;

    public FilePairStepPanel(JDialog parentDialog, String arrayType, Project project)
    {
        super(parentDialog, arrayType, project);
    }

    @Override
    protected void layoutComponents()
    {
        buildFilePicker();
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    private void buildFilePicker()
    {
        filePicker = new FileSelectionPanel(SoloApp.isSoloApp())
        {
            @Override
            protected void onFilesChanged(boolean typeChanged)
            {
                // Passes the picker's change flag straight through as the step's enabled state.
                FilePairStepPanel.this.setControlsEnabled(typeChanged);
            }

            @Override
            public boolean hasBothFiles()
            {
                // Both lists must be non-empty and of equal length, so every experiment file has a
                // partner.
                return experimentFiles.size() > 0 && controlFiles.size() == experimentFiles.size();
            }
        };
        add(filePicker, "span");
    }

    @Override
    boolean isValidSelection()
    {
        return filePicker.hasBothFiles();
    }

    @Override
    boolean isReady()
    {
        // Never blocks; acceptance is governed by isValidSelection.
        return true;
    }

    @Override
    ArrayList<FileSpec> getResults()
    {
        List<File> tumors = filePicker.getExperimentFiles();
        List<File> normals = filePicker.getControlFiles();

        ArrayList<FileSpec> results = new ArrayList<FileSpec>(tumors.size());
        // Pairs files by index, which relies on the equal counts that hasBothFiles checks.
        for (int i = 0; i < tumors.size(); i++)
        {
            results.add(createResult(tumors.get(i), normals.get(i)));
        }
        return results;
    }

    private FileSpec createResult(File tumor, File normal)
    {
        // The sample name is the experiment file name without its extension, so experiment files
        // with the same base name give the same sample name.
        String name = FileDialogs.removeExtension(tumor.getName());

        Map<String, String> files = new HashMap<String, String>();
        files.put("File", tumor.getPath());
        files.put("Matched File", normal.getPath());

        return new FileSpec(name,
                new HashMap<String, String>(),
                arrayType,
                new HashMap<String, String>(),
                files,
                new HashMap<String, String>());
    }
}
