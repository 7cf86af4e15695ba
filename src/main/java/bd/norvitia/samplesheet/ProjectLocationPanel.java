/*
 * Panel for a new project that collects an array type, a project name and a parent directory. The
 * array types offered are the subdirectory names of an ArrayTypes folder, resolved against the
 * working directory. Construction fails unless both mRNA and miRNA are among those names. The
 * directory starts at the location passed in and changes only when the user approves a directory
 * in the chooser. The getters read the current field values at call time.
 */
package bd.norvitia.samplesheet;

import app.ui.RadioChoicePanel;
import app.ui.FileDialogs;
import app.util.AppException;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ProjectLocationPanel extends JPanel {

  private JTextField projectNameField;
  private JLabel locationLabel;
  private JButton browseButton;
  /**
   * Replaced by the browse action, so getProjectDirectory returns the latest approved directory.
   */
  private File location;
  private Dialog owner;
  private RadioChoicePanel arrayTypePanel;

  public ProjectLocationPanel(Dialog owner, File location) {
    this.owner = owner;
    this.location = location;
    buildUi();
  }

  private void buildUi() {
    // Three columns: left-aligned labels, a growing middle column, and a trailing column for the
    // browse button.
    MigLayout layout = new MigLayout("", "[left][grow][]");
    setLayout(layout);
    List<String> types = Arrays.asList(FileDialogs.listSubdirectoryNames(new File("ArrayTypes")));
    if(!(types.contains("mRNA") && types.contains("miRNA"))) {
      throw new AppException("Corrupted Array Tyes");
    }
    arrayTypePanel = new RadioChoicePanel(types, null);
    add(arrayTypePanel, "span, growx");
    add(new JLabel("Project Name"), "gap 10");
    projectNameField = new JTextField();
    add(projectNameField, "span, growx");
    add(new JLabel("Location"), "gap 10");
    locationLabel = new JLabel(location.getPath());
    // MigLayout width bounds for the path label: minimum 10, preferred 300, maximum 1000.
    add(locationLabel, "width 10:300:1000");
    browseButton = new JButton(new AbstractAction("...") {

      @Override
      public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        // The chooser opens at the current location and accepts only directories.
        chooser.setSelectedFile(location);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int option = chooser.showOpenDialog(owner);
        // Cancelling or closing the chooser leaves both location and the label unchanged.
        if (option != JFileChooser.APPROVE_OPTION)
          return;
        location = chooser.getSelectedFile();
        locationLabel.setText(location.getPath());
      }
    });
    add(browseButton, "span, growx");
  }

  public String getProjectName() {
    // Returned as typed, so it may be empty.
    return projectNameField.getText();
  }

  public String getArrayType() {
    return arrayTypePanel.getSelected();
  }

  public File getProjectDirectory() {
    return location;
  }
}
