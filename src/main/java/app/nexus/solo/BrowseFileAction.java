package app.nexus.solo;

import app.ui.ApplicationUi;
import app.ui.FileDialogs;

import java.io.File;

/**
 * Action to launch file dialogs for adding replicates.
 */

public class BrowseFileAction implements Callback {

	/**
	 * Used to add replicates.
	 */
	private SampleFileTableModel pathConsumer;

	/**
	 * Constructor.
	 * 
	 * @param pathConsumer
	 *            {@link SampleFileTableModel}.
	 */
	BrowseFileAction(SampleFileTableModel pathConsumer) {
		this.pathConsumer = pathConsumer;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public void execute() {

		File source = FileDialogs.chooseFile(ApplicationUi.getInstance()
				.getFrame(), true);
		// A null choice adds nothing and leaves the remembered directory unchanged.
		if (source == null) {
			return;
		}
		// Remembered so the next dialog opens in the folder of the file just picked.
		FileDialogs.setCurrentDir(source.getParentFile());
		pathConsumer.addReplicate(source.getPath());
	}
}
