/*
 * Extends the file selection panel with two options, loading the matching seq variation samples
 * and starting processing automatically. It lays the inherited button panel and table out below
 * these options. The auto-process box answers isReady. While the seq var box is ticked,
 * getNewSamples turns each selected result into a seq variation FileSpec that points at the same
 * file.
 */
package bd.nexus.ui.loader;

import app.framework.license.LicenseManager2;
import app.bratetix.FileSpec;
import nexus.data.Project;
import nexus.settings.mutation.SomaticMutationSetting;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Layout of the FileSelectionPanel with options to also load associated Seq Var data and to start processing
 * automatically.
 */
public abstract class LoaderOptionsPanel extends FileSelectionPanel
{
    private JComboBox unusedCombo;
    private JComboBox sourceCombo;
    private JCheckBox alsoLoadSeqVarBox;
    private JCheckBox autoProcessBox;
    
    public LoaderOptionsPanel(JDialog parent, String reporterType, Project project)
    {
        super(parent, reporterType,  project);
    }

    /**
     * Glue pushes the component to the left. Capping the maximum height at the component's
     * preferred height stops the vertical Box from stretching the row, while the 2000 width cap
     * lets it widen.
     */
    private Box createRow(Component comp) {
        Box box = Box.createHorizontalBox();
        box.add (Box.createHorizontalStrut(2));
        box.add (comp);
        box.add (Box.createHorizontalGlue());
        box.setMaximumSize (new Dimension(2000,comp.getPreferredSize().height));
        return box;
    }

    @Override
    protected void layoutComponents()
    {
        alsoLoadSeqVarBox = new JCheckBox("Also load associated Seq Var data");
        autoProcessBox = new JCheckBox("Automatically Start Processing After Data Loading");
        alsoLoadSeqVarBox.setSelected (true);
        autoProcessBox.setSelected (true);
        // Without a seq var license the option is hidden and also cleared, so getNewSamples
        // returns an empty list.
        if (!LicenseManager2.isSeqVarEnabled()) {
            alsoLoadSeqVarBox.setVisible (false);
            alsoLoadSeqVarBox.setSelected (false);
        }
        // The inherited helpers place these two components into this panel. They are removed and
        // re-added inside the vertical box so the option rows sit above them.
        JPanel buttonPanel = addButtonPanel();
        JScrollPane scrollPane = addTablePane();
        scrollPane.setMaximumSize (new Dimension(2000,2000));
        scrollPane.setMinimumSize (new Dimension (100,100));
        // A preferred height of 2000 makes the table row take the leftover space, because
        // createRow caps each row's height at this preferred height.
        scrollPane.setPreferredSize (new Dimension(2000,2000));
        remove (buttonPanel);
        remove (scrollPane);
        Box vbox = Box.createVerticalBox();
        vbox.add (createRow(alsoLoadSeqVarBox));
        vbox.add (createRow(autoProcessBox));
        vbox.add (createRow(buttonPanel));
        vbox.add (createRow(scrollPane));
        this.add (vbox);
    }

    @Override
    boolean isReady()
    {
        return autoProcessBox.isSelected();
    }

    @Override
    List<FileSpec> getNewSamples()
    {
        if (!alsoLoadSeqVarBox.isSelected())
            return Collections.emptyList();
        // Each result keeps its name and its "File" path and starts with empty maps. The
        // processing type is the fixed "NoProcessingType", paired with the somatic mutation
        // setting's display name.
        ArrayList<FileSpec> returnedList = getResults();
        ArrayList<FileSpec> newList = new ArrayList<FileSpec>();
        for(int ii=0; ii<returnedList.size(); ii++) {
            FileSpec target = returnedList.get(ii);
            FileSpec newspec = new FileSpec(target.name, new HashMap<String, String>(),
                    "NoProcessingType", new HashMap<String, String>(), new HashMap<String, String>(), new HashMap<String, String>(),
                    SomaticMutationSetting.DISPLAY_NAME, target.fileMap.get("File"));
            newList.add(newspec);
        }
        return newList;
    }
}
