/*
 * Opens the query dialog from a background task. It first builds a SampleResults over the current
 * project's samples with a NullTaskMonitor and enables the shared ProblemLog, then passes the
 * action itself to the dialog.
 */
package bd.nexus.ui.action;

import app.nexus.ProjectManager;
import app.nexus.TaskLauncher;
import app.nexus.query.QueryPanel;
import nexus.data.SampleResults;
import app.ui.ApplicationUi;
import app.ui.NullTaskMonitor;
import app.util.ProblemLog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class QueryAction extends AbstractAction {

	public QueryAction() {
		super("Query");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		TaskLauncher.runInBackground(new Runnable() {

			@Override
			public void run() {
				final SampleResults results = new SampleResults(ProjectManager.getInstance().getProject().getSamples(), null, 
						new NullTaskMonitor());
				final ProblemLog problemLog = ProblemLog.getInstance();
				problemLog.setEnabled(true);

				QueryPanel.createDialog(ApplicationUi.getInstance().getFrame(), QueryAction.this, results);
			}
		});
	}

}
