/*
 * Lets the user pick factors to remove from the current project through a modal checkbox dialog.
 * The chosen factors are deleted in a background task, and their table columns are dropped
 * afterwards. The cancelled field carries the dialog's outcome from the Ok and Cancel actions back
 * to actionPerformed once the modal dialog returns.
 */
package bd.nexus.ui.action;

import app.nexus.NexusApp;
import nexus.data.Project;
import app.ui.BackgroundTask;
import app.ui.ButtonBar;
import app.ui.CheckBoxGroup;
import app.ui.DialogUtils;
import app.ui.ApplicationUi;
import app.ui.ProgressHandler;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;

public class DeleteFactorsAction extends AbstractAction {
	public DeleteFactorsAction() {
		super("Delete Factors");
	}

	public void actionPerformed(ActionEvent e) {
		final Set<String> checkBoxes_ = 
			Project.getCurrent().getFactorNames();	
		final String ivbtLabel =
			Project.getCurrent().getSampleAlias();
		// The reserved factor is not offered for deletion
		if (ivbtLabel != null) {
			checkBoxes_.remove(ivbtLabel);
		}
		// When no factor is left to delete, the action ends without showing a message.
		if (checkBoxes_.isEmpty()) { 
			return;
		}
		final JDialog dlg = DialogUtils.createTitledDialog(
			ApplicationUi.getInstance().getMainFrame(), "Delete factors", true);
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dlg.setSize(DialogUtils.getScaledScreenSize(0.25f, 0.3f));
		dlg.setLocation(DialogUtils.getCenteredLocation(dlg));
		final AbstractAction okAction = new AbstractAction("Ok") {
			public void actionPerformed(ActionEvent e) {
				cancelled = false;
				dlg.dispose();
			}
		};
		// Ok stays enabled only while at least one box is checked: stateChanged keeps it in step,
		// and it is set once below before any box changes.
		final CheckBoxGroup checkBoxPanel = new CheckBoxGroup(checkBoxes_.toArray(new String[0])) {
			public void stateChanged(ChangeEvent e) {
				okAction.setEnabled(hasSelection());
			}
		};
		dlg.getContentPane().add(new JScrollPane(checkBoxPanel));
		okAction.setEnabled(checkBoxPanel.hasSelection());
		JPanel controlPanel = ButtonBar.createPanel(new Action[] {
			okAction, new AbstractAction("Cancel") {
				public void actionPerformed(ActionEvent e) {
					cancelled = true;
					dlg.dispose();
				}
			}
		}, true, 5);
		dlg.getContentPane().add(controlPanel, BorderLayout.SOUTH);
		// The dialog is modal, so the code below runs only after it closes. Only Ok clears
		// cancelled; Cancel or closing the window leaves it set.
		cancelled = true;
		dlg.setVisible(true);
		if (!cancelled) {
			final String[] selectedLabels = checkBoxPanel.getSelectedLabels();
			// Guards against running the task with nothing selected.
			if (selectedLabels.length > 0) {
				new BackgroundTask() {
					@Override
					protected Object doWork(ProgressHandler progress) {
						NexusApp.getInstance().getProjectView().deleteFactors(
							selectedLabels, progress);
						progress.setMessage("Updating table");
						return null;
					}
					@Override
					protected void onFinished(boolean wasCancelled) {
						// Columns are removed only after doWork has deleted the factors from the
						// project.
						NexusApp.getInstance().getProjectView().removeFactorColumns(
							selectedLabels);
					}
				}.start(false);
			}
		}
	}
	
	/**
	 * Written by the dialog's Ok and Cancel actions and read after the dialog closes. It is reset
	 * to true before each showing.
	 */
	private boolean cancelled = true;
}
