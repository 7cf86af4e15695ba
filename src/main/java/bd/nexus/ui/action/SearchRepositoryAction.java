/*
 * Logs the user in from the main frame and, once a user is returned, opens a repository query
 * dialog bound to a DomainSession for that user.
 */
package bd.nexus.ui.action;

import app.client.DomainSession;
import app.client.LoginManager;
import app.client.ui.RepositoryQueryDialog;
import bd.net.User;
import app.ui.ApplicationUi;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SearchRepositoryAction extends AbstractAction
{

	public SearchRepositoryAction()
	{
		super("Search Repository");
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		final User user = LoginManager.loginFromMainFrame();
		// A null user means the login did not complete, so no dialog opens.
		if (user == null)
		{
			return;
		}
		// Create DomainSession with User object
		final DomainSession domainSession = DomainSession.forUser(user);
		new RepositoryQueryDialog(ApplicationUi.getInstance().getFrame(), domainSession).setVisible(true);
	}
}
