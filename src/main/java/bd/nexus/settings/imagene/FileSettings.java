/*
 * Base for operation steps that read a correction file. The chosen file is kept under the File
 * parameter and starts as a placeholder named not selected, and validate fails until the user
 * replaces it. When a current BuildSource exists, the placeholder and openFileFolder both point
 * into the organism directory's subfolder for the step's family.
 */
package bd.nexus.settings.imagene;

import bratetix.settings.OperationSettingsBase;
import nexus.data.BuildSource;
import bd.nexus.operations.Normalizer;
import bd.nexus.settings.DefaultSettingsRegistry;
import app.ui.FileDialogs;

import java.io.File;

public abstract class FileSettings extends OperationSettingsBase<Normalizer> {

	protected FileSettings(String displayName, String xmlName) {
		super(displayName);
		// "not selected" marks a file that the user still has to choose
		final File f;
		// Without an xml name or a current build the placeholder is a bare relative path, which
		// still fails validate.
		if (xmlName != null && BuildSource.getCurrentInstance() != null) {
			f = new File(BuildSource.getCurrentInstance().getOrganismDir() + File.separator
					+ DefaultSettingsRegistry.mapToFamily(xmlName),
					"not selected");
		} else {
			f = new File("not selected");
		}
		this.setFile(f);
	}

	public void setFile(File f) {
		// Overwrites an existing File entry so that repeated calls never add a second property.
		if (this.params.hasProperty("File")) {
			this.params.setValue("File", f);
		} else {
			this.params.addProperty("File", f);
		}
	}

	protected File getFile() {
		return (File) this.params.getValue("File");
	}

	@Override
	public String validate() {
		String out = super.validate();
		if (out != null) {
			return out;
		}
		// Only the last path element is compared, so a file literally named not selected in any
		// folder counts as unchosen.
		if ("not selected".equals(this.getFile().getName())) {
			return this.getName() + "->" + "A file must be selected.";
		}
		return null;
	}

	public void openFileFolder() {
		if (BuildSource.getCurrentInstance() == null) {
			return;
		}
		String lastMatch = DefaultSettingsRegistry.mapToFamily(this.getName());
		FileDialogs.setCurrentDir(new File(BuildSource.getCurrentInstance().getOrganismDir() + File.separator + lastMatch));

	}

}
