/*
 * Collects sample files (BAM or raw depth) plus one shared multiscale reference file, and stamps
 * that reference onto every sample it returns. The reference is picked through ReferenceAction,
 * which stores it in referencePath and shows its file name in a read-only field, while the base
 * class manages the sample table. Validation needs both a reference and at least one row.
 * getResults throws if no reference has been chosen yet.
 */
package bd.nexus.ui.loader;

import app.bratetix.FileSpec;
import nexus.data.Project;
import app.ui.FileDialogs;
import app.ui.FileDialogs.SafeFileChooser;
import app.util.AppException;

import java.awt.event.ActionEvent;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class MultiscaleSamplePanel extends FileSelectionPanel {

	/**
	 * Key under which getResults stores the reference path in each sample's fileMap.
	 */
	public static final String			REFERENCE_KEY			= "Multiscale Reference";
	public static final FileFilter		BAM_FILTER				= new FileNameExtensionFilter("BAM Files", "bam");
	public static final FileFilter		DEPTH_FILTER			= new FileNameExtensionFilter("Depth Files", "msd", "mdd");

	private static final FileFilter		SAMPLE_FILES_FILTER	= new FileNameExtensionFilter("Sample Files", "bam", "msd", "mdd");
	private static final FileFilter		REFERENCE_FILTER		= new FileNameExtensionFilter("Reference Files", "msr", "mdr");
	/**
	 * Relative path, so the reference chooser opens in a directory resolved against the process's
	 * working directory.
	 */
	private static final Path			REFERENCE_DIR			= Paths.get("MdBAMReferenceFiles");

	/**
	 * Stays null until the reference dialog is approved; both isValidSelection and getResults
	 * depend on it.
	 */
	private Path referencePath = null;

	MultiscaleSamplePanel(SampleDataDialog parent, String copyNumberType, Project currentProj) {
		super(parent, copyNumberType, currentProj);
	}

	@Override
	protected void layoutComponents() {

		JTextField referenceField = new JTextField();
		referenceField.setEditable(false);
		add(new JLabel("MultiScale Reference:"));
		// The constraint strings split one cell between the field and the Select button, and the
		// button then ends the row.
		add(referenceField, "split 2, growx");
		add(new JButton(new ReferenceAction(referenceField)), "wrap");

		addButtonPanel();
		addTablePane();

	}

	@Override
	protected void selectFiles() {
		JFileChooser	chooser	= FileDialogs.createFileChooser("Add Sample Data: BAM (.bam) or raw depth (.msd or .mdd)", SAMPLE_FILES_FILTER);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.addChoosableFileFilter(SAMPLE_FILES_FILTER);
		chooser.setFileFilter(SAMPLE_FILES_FILTER);
		addFiles(FileDialogs.showChooser(parent, chooser, true));
	}

	@Override
	boolean isValidSelection() {
		// Checks run in order, so with no reference and an empty table the status reports only the
		// missing reference.
		boolean valid = false;
		if (super.isValidSelection()) {
			SampleDataDialog sddialog = (SampleDataDialog) parent;
			if (referencePath == null) {
				sddialog.setStatus("No reference selected");
			} else if (getRowCount() == 0) {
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
		((SampleDataDialog) parent).updateDoneButton();
	}

	@Override
	boolean isReady() {
		return true;
	}

	@Override
	ArrayList<FileSpec> getResults() {
		// Fails fast with AppException instead of writing a null path into every sample.
		if (referencePath == null) {
			throw new AppException("Invalid reference selection");
		}

		// every sample uses the selected reference
		ArrayList<FileSpec> samples = super.getResults();
		// The same path string is put into each sample's fileMap; with an empty table the loop
		// does nothing and an empty list is returned.
		for (FileSpec sample : samples) {
			sample.fileMap.put(REFERENCE_KEY, referencePath.toString());
		}

		return samples;
	}

	private class ReferenceAction extends AbstractAction {

		private final SafeFileChooser	chooser;
		private final JTextField			pathField;

		private ReferenceAction(JTextField referenceField) {
			super("Select");
			// The chooser is built once here and reused on every click, starting in REFERENCE_DIR.
			this.chooser = new SafeFileChooser(REFERENCE_DIR.toFile());
			chooser.setDialogTitle("Select MultiScale BAM Reference");
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.addChoosableFileFilter(REFERENCE_FILTER);
			chooser.setFileFilter(REFERENCE_FILTER);
			chooser.setMultiSelectionEnabled(true);
			pathField = referenceField;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Cancelling leaves referencePath and the field unchanged; on approval validity is
			// rechecked so the dialog's status and Done button reflect the new reference.
			if (chooser.showDialog(parent, "Select") == JFileChooser.APPROVE_OPTION) {
				referencePath = chooser.getSelectedFile().toPath();
				pathField.setText(referencePath.getFileName().toString());
				setControlsEnabled(isValidSelection());
			}
		}
	}

}
