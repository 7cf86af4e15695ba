/*
 * Listens directly to the sample table model it is given and calls updateEnabled at once on each
 * change, in addition to the queued updates set up by BaseAction; activating it calls
 * TaskLauncher.analyzeSelection.
 */
package bd.nexus.action;

import app.nexus.TaskLauncher;

import java.awt.event.ActionEvent;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Analyzes the selected samples of the open project and shows their results. It is enabled while
 * a project is open and the sample table has rows, and follows the table's changes.
 */
public class ViewAction extends ProjectAction {

	private TableModel samples;

	public ViewAction(TableModel samples) {
		super("View");
		this.samples = samples;
		samples.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				updateEnabled();
			}
		});
		// The base constructor's check saw samples as null and disabled the action, so the check
		// is repeated now that the table is set.
		updateEnabled();
	}

	@Override
	protected boolean isActionEnabled() {
		// The base constructor asks before the table is set; the constructor asks again after.
		return samples != null && samples.getRowCount() > 0;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		TaskLauncher.analyzeSelection();
	}
}
