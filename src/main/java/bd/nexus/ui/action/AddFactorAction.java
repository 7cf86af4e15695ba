/*
 * Asks for a factor name and, if it is not blank after trimming, adds the factor to the project in
 * a background task. When that task finishes, it adds the matching column to the sample table.
 */
package bd.nexus.ui.action;

import app.nexus.NexusApp;
import app.nexus.ProjectManager;
import bd.nexus.action.ProjectAction;
import app.ui.BackgroundTask;
import app.ui.ApplicationUi;
import app.ui.ProgressHandler;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class AddFactorAction extends ProjectAction {
	public AddFactorAction() {
		super("Add Factor");
	}

	@Override
	protected boolean isActionEnabled() {
		// Enabled only while the current project holds at least one sample.
		return 
			ProjectManager.getInstance().getProject().getSamples().size() > 0;
	}

	public void actionPerformed(ActionEvent e) {
		final String factorName = JOptionPane.showInputDialog(
			ApplicationUi.getInstance().getMainFrame(), "Factor Name");
		// A null name means the input dialog was dismissed. A name that is blank after trimming is
		// dropped below without any message.
		if (factorName == null) {
			return;
		}
		final String cleanFactorName = factorName.trim();
		if (cleanFactorName.length() != 0) {
			new BackgroundTask<Void, Object>() {
				@Override
				protected Void doWork(ProgressHandler progress) {
					progress.setMessage("Adding " + cleanFactorName);
					NexusApp.getInstance().getProjectView().addFactor(cleanFactorName, progress);
					progress.setMessage("Updating table");
					return null;
				}

				@Override
				protected void onFinished(boolean wasCancelled) {
					// The table column is added only after doWork has added the factor to the
					// project, and it is added even when wasCancelled is true.
					NexusApp.getInstance().getProjectView().getSampleTable().addFactor(cleanFactorName);
				}
			}.start(false); 
		}
	}
}
