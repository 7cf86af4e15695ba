/*
 * Shows a modal dialog with the current project's info and properties. The action stays enabled
 * only while a project is open, because it listens for changes from the project manager.
 */
package bd.nexus.ui.action;

import app.nexus.ProjectManager;
import nexus.data.Project;
import bd.nexus.ui.loader.ProjectInfoDialog;
import app.ui.ApplicationUi;

import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProjectInfoAction extends AbstractAction {
	public ProjectInfoAction() {
		super("Project Info");
		// The listener is registered with a second argument of 1. updateEnabledState is also
		// called once right away, so the state is correct before any change event arrives.
		ProjectManager.getInstance().addListener(
			new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					updateEnabledState();
				}
			},
			1);
		updateEnabledState();
	}
	
	private void updateEnabledState() {
		setEnabled(ProjectManager.getInstance().getProject() != null);
	}
	
	public void actionPerformed(ActionEvent event) {
		final Project project = 
			ProjectManager.getInstance().getProject();
		final Properties oldProps = 
			project.getProperties();
		final ProjectInfoDialog dlg = new ProjectInfoDialog(
			ApplicationUi.getInstance().getMainFrame(), project, oldProps);
		dlg.setModal(true);
		dlg.setVisible(true);
		// setVisible returns only after the modal dialog closes, and the dialog is disposed then.
		dlg.dispose();
	}
}
