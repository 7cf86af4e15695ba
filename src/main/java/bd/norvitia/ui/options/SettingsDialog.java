/*
 * Modal settings dialog with a pre-processing tab and, only when the dye correction file exists,
 * an analysis tab built from that file's map and the project's feature names. A single Close
 * button under the tabs disposes the dialog. The pre-processing panel's own close button is hidden
 * so it is not duplicated.
 */
package bd.norvitia.ui.options;

import app.io.TextMapFile;
import app.norvitia.Project;
import app.norvitia.settings.DyeCorrectionSettings;
import app.ui.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;

import bd.bratetix.settings.ui.SettingsPanel;

public class SettingsDialog extends JDialog {
	
	/**
	 * Constructor
	 * @param parentWindow The parent frame.
	 */
	public SettingsDialog(Frame parentWindow, File workingDir, File dyeCorrectionFile) {
		super(parentWindow);
		
		setTitle("Settings");
		
		buildTabs(workingDir, dyeCorrectionFile);

		setSize(DialogUtils.getClampedDialogSize(.5, .6));
		setLocation(DialogUtils.getCenteredOverLocation(parentWindow, this));
		// Modal, so showing the dialog blocks the caller until it is closed.
		setModal(true);
	}
	
	private void buildTabs(File workingDir, File dyeCorrectionFile) {
		JTabbedPane tabs = new JTabbedPane();
		// Added without a constraint, so the tabs fill the centre of the content pane's default
		// BorderLayout.
		getContentPane().add(tabs);
		
		SettingsPanel settingsPanel = new SettingsPanel(this,workingDir);
		settingsPanel.getCloseButton().setVisible(false);
		tabs.add("Pre-Processing Settings", settingsPanel);
		
		// Without the dye correction file, the Analysis Settings tab is not created at all.
		if (dyeCorrectionFile.exists()) {
			DyeCorrectionSettings settings = new DyeCorrectionSettings();
			// A new DyeCorrectionSettings is filled with the map read from the file before the
			// panel receives it.
			settings.setMap(TextMapFile.readFile(dyeCorrectionFile));
			Project project = Project.getInstance();
			Set<String> features = project.getFeatureNames();
			tabs.add("Analysis Settings", new ArrayAnalysisPanel(features, settings, true));
		}
		
		// A button to close the dialog.
		JButton closeButton = new JButton(new AbstractAction("Close") {
			@Override
			public void actionPerformed(ActionEvent e) {
				SettingsDialog.this.dispose();
			}	
		});
		
		closeButton.setPreferredSize(new Dimension(100, 25));
		closeButton.setMinimumSize(new Dimension(10, 25));
		closeButton.setMaximumSize(new Dimension(100, 25));
		
		Box closeBox = Box.createHorizontalBox();
		// Glue on both sides centres the button in the bottom row.
		closeBox.add(Box.createHorizontalGlue());
		closeBox.add(closeButton);
		closeBox.add(Box.createHorizontalGlue());
		getContentPane().add(closeBox, BorderLayout.SOUTH);
	}
}
