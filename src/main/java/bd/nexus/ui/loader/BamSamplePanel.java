/*
 * Lets the user pick one or more BAM files for the sample-data dialog and reports readiness back
 * to it. The parent is cast to SampleDataDialog so that validation can post status text and
 * control updates can recompute the Done button.
 */
package bd.nexus.ui.loader;

import nexus.data.Project;
import app.ui.FileDialogs;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class BamSamplePanel extends FileSelectionPanel {
  private static final FileFilter BAM_FILTER = new FileNameExtensionFilter("Sample Files", "bam");

  BamSamplePanel(SampleDataDialog parent, String copyNumberType, Project currentProj) {
    super(parent, copyNumberType, currentProj);
  }

  @Override
  protected void layoutComponents() {

    addButtonPanel();
    addTablePane();

  }

  @Override
  protected void selectFiles() {
    JFileChooser chooser = FileDialogs.createFileChooser("Add Sample Data: BAM (.bam) files", BAM_FILTER);
    chooser.setAcceptAllFileFilterUsed(false);
    chooser.addChoosableFileFilter(BAM_FILTER);
    chooser.setFileFilter(BAM_FILTER);
    // Whatever showChooser returns goes straight to addFiles, and those table rows are what
    // isValidSelection later counts.
    addFiles(FileDialogs.showChooser(parent, chooser, true));
  }

  @Override
  boolean isValidSelection() {
    boolean valid = false;

    // Status is only written when the base check passes; otherwise the result stays false and this
    // method leaves the status alone.
    if (super.isValidSelection()) {
      SampleDataDialog sddialog = (SampleDataDialog) parent;
      if (getRowCount() == 0) {
        sddialog.setStatus("Select at least one BAM file");
      } else {
        valid = true;
        sddialog.setStatus("Ready");
      }

    }


    return valid;
  }

  @Override
  void setControlsEnabled(boolean b) {
    SampleDataDialog sddialog = (SampleDataDialog) parent;
    sddialog.updateDoneButton();
  }

  @Override
  boolean isReady() {
    return true;
  }

}
