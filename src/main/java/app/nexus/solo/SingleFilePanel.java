/*
 * A panel with one read-only path field that a Browse button's file chooser fills. It acts as a
 * SampleSelectionSource with a single selected name, and isMultiSelect is true whenever a path has
 * been chosen.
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

public class SingleFilePanel extends JPanel implements SampleSelectionSource {

    protected JTextField fileField;

    SingleFilePanel() {
        initComponents();
    }

    void initComponents() {
        setLayout(new MigLayout("fillx", "[right]rel[grow, fill]rel[]"));

        fileField = new JTextField();
        fileField.setEditable(false);
        add(new JLabel("File"));
        add(fileField);
        add(new JButton(new AbstractAction("Browse") {
            @Override

            public void actionPerformed(ActionEvent e) {
                // A null result keeps the previously chosen path.
                File file = FileDialogs.chooseFile(getTopLevelAncestor(), true, null, "Select file");
                if (file == null) {
                    return;
                }
                fileField.setText(file.getPath());
            }
        }), "wrap");
    }

    String getFilePath() {
        return fileField.getText();
    }

    @Override
    public boolean isMultiSelect() {
        String file = getFilePath();
        return file != null 
                && !("").equals(file);
    }

    @Override
    public String[] getSelectedNames() {
        // Always one entry, which is empty when nothing has been chosen.
        String[] names = { getFilePath() };
        return names;
    }

}
