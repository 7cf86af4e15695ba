/*
 * Base panel for loaders that need a reference genotype. It puts a reference combo above the
 * correction controls, button panel and file table. Each result is tagged with the relative path
 * of the chosen reference, and a selection is required for the input to count as valid.
 */
package bd.nexus.ui.loader;

import app.bratetix.FileSpec;
import nexus.data.Project;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;

abstract class ReferenceDialogPanel extends FileSelectionPanel {
    private JComboBox referenceBox;

    ReferenceDialogPanel(JDialog parent, String title, Project project) {
        super(parent, title, project);
    }

    @Override
    protected void layoutComponents() {
        addReferenceSelector();
        addCorrectionControls();
        addButtonPanel();
        addTablePane();
    }

    private void addReferenceSelector() {
        add(new JLabel("Reference"));
        // A relative path, resolved against the working directory. The same folder name is used
        // again in getResults.
        File parent = new File("AgilentSNPReferenceFiles");
        // The HashSet removes duplicates, but its order is undefined, so the order of the combo
        // entries can vary.
        Set<String> choices = new HashSet<String>();
        if (parent.exists())
            choices.addAll(Arrays.asList(parent.list()));

        referenceBox = new JComboBox(choices.toArray(new String[0]));
        referenceBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // A null entry is drawn with empty text. Other entries get the list's selection or
                // normal colours and their toString text.
                if (value == null) {
                    setText((String) null);
                    return this;
                }
                if (isSelected) {
                    setBackground(list.getSelectionBackground());
                    setForeground(list.getSelectionForeground());
                } else {
                    setBackground(list.getBackground());
                    setForeground(list.getForeground());
                }
                setText(value.toString());
                return this;
            }
        });
        add(referenceBox, "span, wrap");
    }

    @Override
    ArrayList<FileSpec> getResults() {
        ArrayList<FileSpec> fileSpecs = super.getResults();
        for (FileSpec fileSpec : fileSpecs) {
            // Stores "AgilentSNPReferenceFiles" + separator + the choice under
            // "ReferenceGenotype". This needs a selection, which isValidSelection checks; with no
            // selection, the toString call would throw.
            fileSpec.fileMap.put("ReferenceGenotype",
                    "AgilentSNPReferenceFiles" + File.separator
                            + referenceBox.getSelectedItem().toString());
        }
        return fileSpecs;
    }

    @Override
    boolean isValidSelection() {
        return super.isValidSelection() && referenceBox.getSelectedItem() != null;
    }
}
