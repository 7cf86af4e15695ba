/*
 * A button that saves the current marks to a text file chosen by the user. A click runs saveMarks,
 * which refuses when there are no positions and prepares a custommarks folder under the organism
 * directory. It then asks chooseSaveFile for a path and writes the marks through the MarkSet.
 */
package app.bratetix.ui;

import nexus.data.BuildSource;
import app.nexus.ui.MarkSet;
import app.ui.ImageResources;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class SaveMarksButton extends JButton {
	private MarkSet marksHolder;

	public SaveMarksButton(MarkSet marksHolder) {
		super(ImageResources.loadImageIcon("save_mark.png"));
		this.marksHolder = marksHolder;
		setToolTipText("Save Marks");
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveMarks(e);
			}
		});
	}
	
	private File chooseSaveFile(File initialDirectory) {
		JFileChooser chooser = new JFileChooser(initialDirectory);
		chooser.setDialogTitle("Select file to save custom marks");
		chooser.setFileFilter(new FileFilter() {

			@Override
			public boolean accept(File f) {
				return f.getName().toLowerCase().endsWith(".txt");
			}

			public String getDescription() {
				return "Text Files";
			}
		});

		// Repeats until the user cancels or picks a path that is either new or confirmed for
		// overwrite.
		while (true) {
			int res = chooser.showSaveDialog(this);
			if (res != JFileChooser.APPROVE_OPTION)
				return null;
			File file = chooser.getSelectedFile();
			File savePath = file;
			// A name with no dot gets .txt appended, so peaks becomes peaks.txt, while peaks.csv
			// is kept as typed.
			if (file.getName().lastIndexOf('.') < 0) {
				savePath = new File(file.getParentFile(), file.getName() + ".txt");
			}
			if (!savePath.exists())
				return savePath;

			// Answering no loops back to the chooser rather than cancelling; only cancelling the
			// chooser returns null.
			if (JOptionPane.showConfirmDialog(null, savePath.getPath() + " file exists.  Overwrite?", "Overwrite?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				return savePath;
		}
	}


	private void saveMarks(ActionEvent e) {
		if (marksHolder.getPositions().isEmpty()) {
			JOptionPane.showMessageDialog(null, "There are no marks to save.");
			return;
		}
		File libDir = BuildSource.getCurrentInstance().getOrganismDir();
		File saveDir = new File(libDir, "custommarks");
		// When the folder is missing and cannot be created, the user is told, and the chooser
		// starts in the organism directory instead.
		if (!saveDir.exists())
			if (!saveDir.mkdir()) {
				JOptionPane.showMessageDialog(null, "Failed to create directory 'custommarks' in " + libDir.getPath() + ". Marks saved in that directory can be automatically reloaded");
			}

		File initialDirectory =  saveDir.exists() && saveDir.isDirectory() ? saveDir : libDir;
		File file = chooseSaveFile(initialDirectory);
		if (file == null)
			return;
		marksHolder.save(file);
		JOptionPane.showMessageDialog(null, "Custom mark files saved into the\n" + saveDir.getPath() + "\ndirectory will automatically be reloaded\nif selected using the 'Track selection' tab  of the 'Options' dialog'.");
	}
}
