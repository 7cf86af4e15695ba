/*
 * Gives the Open Project label to an action whose work all happens in NewProjectPanel.openProject.
 */
package bd.nexus.ui.action;

import app.nexus.ui.NewProjectPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ChooseProjectAction extends AbstractAction {
	public ChooseProjectAction() {
		super("Open Project");
	}

	/**
	 * Delegates entirely to NewProjectPanel and has no enable condition.
	 */
	public void actionPerformed(ActionEvent e) {
		NewProjectPanel.openProject();
	} 
}
