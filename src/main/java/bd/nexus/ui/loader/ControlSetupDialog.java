/*
 * Extends a file-selection panel so that the chosen samples are paired with one control file and a
 * control gender. The layout adds the probe selector, control file row, gender row, button panel
 * and table in that order. The Browse action stores the chosen file and re-checks readiness, which
 * needs both the inherited sample selection and a control file. getResults then writes the control
 * path into each sample's file map and renames the sample after the selected gender.
 */
package bd.nexus.ui.loader;

import app.ui.FileDialogs;
import nexus.data.Project;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import app.bratetix.FileSpec;

@SuppressWarnings("serial")

public abstract class ControlSetupDialog extends FileSelectionPanel {

	/**
	 * Key under which the control file's path is added to each sample's file map in getResults.
	 */
	private static final String CONTROL_CHANNEL_KEY = "Cnt Channel";
	/**
	 * Stays null until the user approves a file in the Browse chooser; both isValidSelection and
	 * getResults depend on it.
	 */
	private File controlFile;
	private JRadioButton femaleButton;
	private JRadioButton maleButton;

	public ControlSetupDialog(JDialog dialog, String fileName, Project sampleData) {
		super(dialog, fileName, sampleData);
	}

	@Override
	protected void layoutComponents() {
		addProbeTypeSelector();
		addControlFileRow();
		// The gender row must be built before getResults runs, because getResults reads
		// maleButton.
		addGenderRow();
		addButtonPanel();
		addTablePane();
	}

	private void addControlFileRow() {
		this.add(new JLabel("Control File"));
		JPanel p = new JPanel();
		p.setLayout(new MigLayout("fillx", "[right,grow,fill]rel[]"));
		final JTextField fileField = new JTextField();
		fileField.setEditable(false);
		p.add(fileField, "growx");
		Action browse = new AbstractAction("Browse") {

			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser(FileDialogs.getCurrentDir());
				int ret = fc.showOpenDialog(parent);
				// On cancel or error the earlier control file and the field text stay as they
				// were.
				if (ret != JFileChooser.APPROVE_OPTION) {
					return;
				}
				controlFile = fc.getSelectedFile();
				fileField.setText(controlFile.getPath());
				// Saves the folder so the next chooser built from FileDialogs.getCurrentDir opens
				// there.
				FileDialogs.setCurrentDir(controlFile.getParentFile());
				setControlsEnabled(isValidSelection());
			}
		};
		JButton browseButton = new JButton(browse);
		p.add(browseButton, "width 100!,wrap");
		this.add(p, "span,wrap");
	}

	private void addGenderRow() {
		this.add(new JLabel("Control Gender"));
		JPanel p = new JPanel();
		p.setLayout(new MigLayout("", "[right]5[right]"));
		maleButton = new JRadioButton("Male");
		p.add(maleButton);
		femaleButton = new JRadioButton("Female");
		p.add(femaleButton);
		ButtonGroup bg = new ButtonGroup();
		bg.add(maleButton);
		bg.add(femaleButton);
		// Male starts selected, and the button group keeps the two choices exclusive, so the
		// female suffix is used only when Female is picked.
		maleButton.setSelected(true);
		this.add(p, "wrap");
	}

	/**
	 * Samples are ready only together with a control file.
	 */
	@Override
	boolean isValidSelection() {
		return super.isValidSelection() && controlFile != null;
	}

	@Override
	ArrayList<FileSpec> getResults() {

		// A control file must have been chosen first; otherwise no results are returned.
		if (controlFile == null) {
			return new ArrayList<>();
		}
		ArrayList<FileSpec> results = super.getResults();
		ArrayList<FileSpec> updatedResults = new ArrayList<>(results.size());
		// For example, a sample named "S1" with Male selected becomes "S1 vs Male Control".
		String nameSuffix = maleButton.isSelected() ? " vs Male Control" : " vs Female Control";
		for (FileSpec sample : results) {
			// Writes into the sample's own map, which the new FileSpec below is given as its file
			// map.
			sample.fileMap.put(CONTROL_CHANNEL_KEY, controlFile.getPath());
			updatedResults.add(new FileSpec(sample.name + nameSuffix, sample.folder, sample.options, sample.fileMap));
		}
		// The inherited list is emptied once its entries have been copied into updatedResults.
		results.clear();
		return updatedResults;
	}
}
