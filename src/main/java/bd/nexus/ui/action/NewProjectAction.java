package bd.nexus.ui.action;

import app.nexus.ui.NewProjectPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class NewProjectAction extends AbstractAction {
	public NewProjectAction() {
		super("New Project");
	}
	
	/**
	 * Delegates entirely to NewProjectPanel and has no enable condition.
	 */
	public void actionPerformed(ActionEvent e) {
		NewProjectPanel.createNewProject();
	}
}
