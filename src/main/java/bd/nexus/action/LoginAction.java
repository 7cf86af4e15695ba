/*
 * A Swing action labelled "Login..." that passes every activation to
 * LoginManager.loginFromMainFrame; it extends AbstractAction directly and has no enabled-state
 * logic of its own.
 */
package bd.nexus.action;

import app.client.LoginManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Logs in to the database server, with the main frame as the parent of the login dialog.
 */
public class LoginAction extends AbstractAction {

	public LoginAction() {
		super("Login...");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		LoginManager.loginFromMainFrame();
	}
}
