/*
 * Shows the configured samples folder in a read-only field, filled from the path options when the
 * panel is created. A Browse button lets the user pick a directory, and isActive passes the
 * field's text to the options manager.
 */
package nexus.ui.options;

import app.bratetix.ui.PlotPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Configure location of users samples folder
 * 
 */
public class SamplesFolderOptionsPanel extends PlotPanel {

	// // UI Variables ////
	private JTextField folderField;

	// ////////////////////////////////
	// ///// Public Methods //////////
	// ////////////////////////////////

	public SamplesFolderOptionsPanel() {
		// The layout goes first because onLoad writes into the field that buildLayout creates.
		buildLayout();
		onLoad();
	}

	// ////////////////////////////////
	// ///// Private Methods ///////
	// ////////////////////////////////

	private void buildLayout() {
		setLayout(new MigLayout("fillx", "", "[]10[]"));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		add(new JLabel("\"My Samples\" Folder Location"), "wrap");

		folderField = new JTextField();
		folderField.setMinimumSize(new Dimension(100, 25));
		folderField.setPreferredSize(new Dimension(1000, 25));
		folderField.setMaximumSize(new Dimension(2000, 25));
		// Read-only, so the folder can only change through the chooser.
		folderField.setEditable(false);
		add(folderField, "grow");

		add(new JButton(new AbstractAction("Browse") {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				// Cancelling or closing the chooser leaves the current path unchanged.
				if (chooser.showOpenDialog(getTopLevelAncestor()) != JFileChooser.APPROVE_OPTION)
					return;

				File file = chooser.getSelectedFile();
				folderField.setText(file.getPath());
			}
		}));
	}

	// ///////////////////////////////
	// ///// PlotPanel Methods ///////
	// //////////////////////////////

	@Override
	public void onLoad() {
		folderField.setText(OptionsManager.getInstance().getPathOptions().getFolder());
	}

	@Override
	public boolean isActive() {
		// The text is passed on even when it is unchanged, and the panel always reports success.
		OptionsManager.getInstance().addPath(folderField.getText());
		return true;
	}
	
	@Override
	public String getLabel() {
		return "My Samples Folder";
	}
}
