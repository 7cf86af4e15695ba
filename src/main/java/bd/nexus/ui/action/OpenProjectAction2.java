package bd.nexus.ui.action;

import app.nexus.ui.NewProjectPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class OpenProjectAction2 extends AbstractAction {
	public OpenProjectAction2() {
		super("Open Project");
	}

	/**
	 * Delegates entirely to NewProjectPanel and has no enable condition.
	 */
	public void actionPerformed(ActionEvent e) {
		NewProjectPanel.openProject();
	} 
}
