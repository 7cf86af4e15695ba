/*
 * Timer task that, on each run, prints a line and asks the server, through the logged-in user's
 * DomainSession, whether the given project's upload is in progress.
 */
package app.client.upload;

import app.client.DomainSession;
import app.client.LoginManager;
import app.util.AppException;
import app.util.UserInputException;

import java.rmi.RemoteException;
import java.util.TimerTask;

public class UploadProgressTask extends TimerTask {

	private String projectId;
	
	
	public UploadProgressTask(String projectId) {
		this.projectId = projectId;
	}
	
	@Override
	public void run() {		
		try {
			System.out.println("Project upload in progress");
			// TimerTask.run cannot declare checked exceptions, so they are rethrown as
			// AppException.
			DomainSession.forUser(LoginManager.loginFromMainFrame()).isProjectUploadInProgress(projectId);
		}
		catch (UserInputException e) {
			throw new AppException(e);
		}
		catch (RemoteException e) {
			throw new AppException(e);
		}
	}
}
