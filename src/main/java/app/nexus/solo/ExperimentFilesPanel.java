/*
 * A panel where the user picks an experiment file and a control file, shown in read-only text
 * fields that only the Browse buttons fill. The first Browse accepts several files and fills both
 * fields when exactly two are chosen; the second Browse replaces only the control path. As a
 * SampleSelectionSource it reports both paths, and it counts as multi-select only when both are
 * non-empty.
 */
package app.nexus.solo;

import app.ui.FileDialogs;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ExperimentFilesPanel extends JPanel implements SampleSelectionSource {

    private JTextField experimentField;

    private JTextField controlField;

    ExperimentFilesPanel() {
        initComponents();
    }

    private void initComponents() {
        setLayout(new MigLayout("fillx", "[right]rel[grow,fill]rel[]", "[]10[]"));

        experimentField = new JTextField();
        // Not editable, so paths enter only through the file choosers.
        experimentField.setEditable(false);
        add(new JLabel("Experiment File"));
        add(experimentField);
        add(new JButton(new AbstractAction("Browse") {
            @Override
            public void actionPerformed(ActionEvent e) {
                File[] files = FileDialogs.chooseMultipleFiles(
                        getTopLevelAncestor(),
                        true,
                        FileDialogs.allFilesFilter,
                        "Select files");
                // A null array leaves both fields as they were.
                if (files == null) {
                    return;
                }
                experimentField.setText(files[0].getPath());
                // With one file the control field keeps its earlier text; with three or more,
                // every file after the first is ignored.
                if (files.length == 2) {
                    controlField.setText(files[1].getPath());
                }
            }
        }), "wrap");

        controlField = new JTextField();
        controlField.setEditable(false);
        add(new JLabel("Control File"));
        add(controlField);
        add(new JButton(new AbstractAction("Browse") {
            @Override
            public void actionPerformed(ActionEvent e) {
                File file = FileDialogs.chooseFile(getTopLevelAncestor(), true);
                if (file == null) {
                    return;
                }
                controlField.setText(file.getPath());
            }
        }));
    }

    String getExperimentFile() {
        return experimentField.getText();
    }

    String getControlFile() {
        return controlField.getText();
    }

    @Override
    public boolean isMultiSelect() {
        // Both paths must be non-empty; a chosen experiment file alone gives false.
        String experiment = getExperimentFile();
        String control = getControlFile();
        return experiment != null 
                && !("").equals(experiment)
                && control != null 
                && !("").equals(control);
    }

    @Override
    public String[] getSelectedNames() {
        // Always two entries, experiment first and control second, even when either is empty.
        String[] names = { getExperimentFile(), getControlFile() };
        return names;
    }


}
