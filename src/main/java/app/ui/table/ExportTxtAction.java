/*
 * A Swing action labelled "Export TXT" that asks for a target file, starting in the directory
 * remembered under "export.dir" in the UI settings. It writes the table there as plain text,
 * remembers the file's directory and confirms success to the user.
 */
package app.ui.table;

import app.nexus.ui.LabelConstants;
import app.ui.ApplicationUi;
import app.ui.FileDialogs;
import app.util.AppException;
import app.util.PropertyStore;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;

import org.jdesktop.swingx.JXTable;

public class ExportTxtAction extends AbstractAction {
	private final JXTable table;

	public ExportTxtAction(JXTable table) {
		super("Export TXT");
		this.table = table;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String key = "export.dir";
		File txtFile = FileDialogs.chooseSaveFile(table,
				PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, key), ".txt", FileDialogs.txtFilter, null);
		// Cancelling the dialog gives null and does nothing.
		if (txtFile != null) {
			try {
				new TableExporter().exportPlainTable(txtFile, table);
				// The directory is stored only after the export succeeds; an IOException is
				// rethrown unchecked as AppException and leaves the stored directory unchanged.
				PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, key, txtFile.getParent());
				ApplicationUi.getInstance().showMessage("Data exported successfully to file: " + txtFile.getName());
			} catch (IOException ex) {
				throw new AppException(ex);
			}
		}
	}
}
