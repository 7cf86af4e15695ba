/*
 * Uploads the selected samples of the current project after a chain of checks, any of which can
 * stop the action. In order, it rejects demo licenses and uploads already in progress, and it
 * requires a platform and keywords in the project properties. It then requires a sample selection,
 * warns about active filters and a partial selection, logs the user in and shows a warning dialog.
 * Before the upload starts, it asks whether to replace a project the user already owns, and that
 * answer sets the overwrite flag passed to the upload.
 */
package bd.nexus.ui.action;

import app.nexus.NexusApp;
import app.client.DomainSession;
import app.client.LoginManager;
import app.client.ui.WarningDialog;
import app.client.upload.UploadSamples;
import app.framework.license.LicenseManager2;
import bd.net.User;
import app.nexus.ProjectView;
import bd.nexus.action.ProjectAction;
import nexus.data.Project;
import nexus.ui.options.OptionsManager;
import app.ui.ApplicationUi;
import app.util.UserInputException;
import app.util.AppException;

import java.awt.event.ActionEvent;
import java.io.IOException;

public class SubmitProjectAction extends ProjectAction {
	public SubmitProjectAction() {
		super("Submit Project");
	}

	public void actionPerformed(ActionEvent e) {
		final ProjectView projectView = NexusApp.getInstance().getProjectView();
		final Project project = projectView.getProject();
		if (LicenseManager2.isDemo()) {
			ApplicationUi.getInstance().showTitledMessage(
				"You cannot submit data to the repository with a demo license.",
				"Message");
			return;
		}
		final UploadSamples upload = new UploadSamples(projectView);
		if (upload.isInProgress()) {
			// An upload already in progress is reported by throwing, not through a message dialog.
			throw new AppException("The upload of this project is in progress");
		}
		String platformId = project.getProperties().getProperty("platforms");
		String keywords = project.getProperties().getProperty("keywords");
		// A property counts as empty when it is missing or only whitespace. The two flags pick one
		// of three messages, so when both fields are missing they are named together.
		boolean emptyPlatform = (platformId == null || "".equals(platformId.trim()));
		boolean emptyKeywords = (keywords == null || "".equals(keywords.trim()));
		if (emptyPlatform && emptyKeywords) {
			ApplicationUi.getInstance().showTitledMessage(
				"You must specify the array platform and at least one keyword in Project Info\n" +
				"to proceed with submission.", "Message");
			return;
		}
		if (emptyPlatform) {
			ApplicationUi.getInstance().showTitledMessage(
				"You must specify the array platform in Project Info\n" +
				"to proceed with submission.", "Message");
			return;
		}
		if (emptyKeywords) {
			ApplicationUi.getInstance().showTitledMessage(
				"You must specify at least one keyword in Project Info\n" +
				"to proceed with submission.", "Message");
			return;
		}
		int selectedNum = projectView.getSampleTable().getSelectedSamples().size();
		if (selectedNum == 0) {
			ApplicationUi.getInstance().showMessage(
				"Samples must be selected for submission to Nexus DB.");
			return;
		}		
		if (OptionsManager.getInstance().isMutationEnabled()) {
			// showOptions returns the index of the chosen option, and any result other than 0, the
			// index of "Yes", stops the submission.
			if (ApplicationUi.getInstance().showOptions(
				"The project you are uploading has certain filters activated,\n" +
				"only the filtered results will be uploaded.\n" +
				"Do you want to continue.", "Warning", 
				new String[] { "Yes", "No" }) != 0)
			{
				return;
			}
		}
		if (selectedNum != projectView.getSampleTable().getRowCount()) {
			// With 3 of 10 rows selected, the prompt reads "3 out of 10 samples have been
			// selected"; with exactly one selected it uses "has".
			String msg = selectedNum + " out of " + projectView.getSampleTable().getRowCount() + 
				" samples " + (selectedNum == 1 ? "has" : "have" ) + 
				" been selected for submission to Nexus DB.\n" 
				+ "Do you want to continue?";
			if (ApplicationUi.getInstance().showOptions(
				msg, "Warning", 
				new String[] { "Yes", "No" }) != 0)
			{
				return;
			}
		}
		final User user = LoginManager.loginFromMainFrame();
		// A null user stops the action without any message.
		if (user == null) {
			return;
		}
		WarningDialog warningDlg = new WarningDialog(
			ApplicationUi.getInstance().getMainFrame());
		if (!warningDlg.confirm()) {
			return;
		}		
		String projId = 
			project.getProperties().getProperty("Project_Id");
		boolean overwrite = false;
		// Only a project with a stored Project_Id is checked against the server. Without one,
		// overwrite stays false.
		if (projId != null) {			
			DomainSession domSession = 
				DomainSession.forUser(user);
			try {
				// When the user does not own the id, overwrite stays false and the upload goes
				// ahead.
				if (domSession.ownsProject(projId)) {
					if (ApplicationUi.getInstance().showOptions(
						"Project has already been submitted.\nDo you want to replace it?",
						"Question", new String[] { "Yes", "No" }) != 0)
					{
						return;
					}
					overwrite = true;
				}
			} catch (UserInputException uex) {
				// Both checked exceptions are rethrown as AppException, and the IOException gets
				// its own message.
				throw new AppException(uex);
			} catch (IOException ioex) {
				throw new AppException(
					ioex, "Error occured while checking projects existence in the database.");
			}
		}		
		upload.upload(user, overwrite);
	}
	
	@Override
	protected boolean isActionEnabled() {
		// Enabled only when the sample table reports processed samples. The selection is checked
		// later, in actionPerformed.
		return NexusApp.getInstance().getProjectView().getSampleTable().hasProcessedSamples();
	}
}
