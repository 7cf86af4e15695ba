/*
 * Serves a directories-only chooser that shows product files with the product icon. Once browsing
 * enters a directory inside a product file, it returns that product file instead of the selection.
 * chooseFile resets the per-dialog state and installs this view. isTraversable records the product
 * parent at most once per dialog and passes it to the chooser's validateSelection on the event
 * thread.
 */
package app.framework;

import app.ui.FileDialogs;
import app.ui.ImageResources;

import java.awt.Component;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileView;

public class CustomFileView extends FileView {
	private static File lastDirectory; // default file open directory, used if specified path is null
	private FileDialogs.SafeFileChooser chooser;
	private boolean traversing;
	private File parentDirectory;

	/**
	 * Built when the class loads, so ProductInfo.setInstance must have run first.
	 */
	public static Icon productIcon = new ImageIcon(ImageResources.findImage(ProductInfo.getInstance().getIconResource()));

	public Icon getIcon(File f) {
		if (ProductInfo.getInstance().isProductFile(f)) {
			return productIcon;
		} else {
			return super.getIcon(f);
		}
	}

	public Boolean isTraversable(File f) {
		if (!traversing) {
			File fp = f.getParentFile();

			if (fp != null) {
				if (ProductInfo.getInstance().isProductFile(fp)) {
					traversing = true;
					parentDirectory = fp;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							chooser.validateSelection(parentDirectory);
						}
					});
				}
			}
		}

		return super.isTraversable(f);
	}

	public File chooseFile(Component parent, String caption, String startPath) {
		File f = null;
		traversing = false;
		parentDirectory = null;
		File dir = startPath == null ? lastDirectory : new File(startPath);
		chooser = new FileDialogs.SafeFileChooser(dir);

		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle(caption);
		chooser.setFileView(this);
		if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			// A recorded product parent wins over whatever the chooser reports as selected.
			f = parentDirectory == null ? chooser.getSelectedFile() : parentDirectory;
			lastDirectory = f.getParentFile();
		}

		return f;
	}
}
