/*
 * Runs a sample upload for a ProjectView's project: an options dialog collects the choices, a
 * background task validates samples and prepares the files, and onFinished either stops with a
 * message or passes the SampleUploader to ProjectUploadPanel. The login idle timer is turned off
 * before the work starts and turned back on in each early return of onFinished.
 */
package app.client.upload;

import app.client.DomainSession;
import app.client.LoginManager;
import bd.net.User;
import app.nexus.ProjectView;
import nexus.data.Sample;
import app.ui.ApplicationUi;
import app.ui.BackgroundTask;
import app.ui.ProgressHandler;
import app.util.AppException;
import app.util.HtmlUtil;
import app.util.UserInputException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadSamples {

	private SampleUploader uploader;

	ProjectView context;

	
	public UploadSamples(ProjectView projectPanel) {
		this.context = projectPanel;
	}
	
	/**
	 * An upload counts as in progress while an "upload" directory exists in the project directory.
	 */
	public boolean isInProgress() {		
		return new File(context.getProject().getDirectory(), "upload").exists();
	}
	
	
	public void upload(final User user, final boolean interactive) {
		UploadOptionsPanel options = new UploadOptionsPanel(context.getProject().getFactorNames(), context.getSampleSet().getSamples());
		options.showDialog(ApplicationUi.getInstance().getFrame());
		
		// Cancel or closing the dialog ends the upload before any state is changed.
		if (options.isCancelled()) {
			return;
		}
		
		final boolean probeLevel = options.isProbeLevelSelected();
		final boolean snps = options.isSnpsSelected();
		final boolean hideNames = options.isNamesHidden();
		final boolean seqVariance = options.isSeqVarianceSelected();
		final List factors = options.getSelectedFactors();
		
		LoginManager.setIdleTimerActive(false);
		
		uploader = DomainSession.forUser(user).createUploader(hideNames, probeLevel, snps, seqVariance);
		uploader.setDataset(context.getProject());
		
		final List<Sample> validSamples = new ArrayList<Sample>();
		final List<String> invalidNames = new ArrayList<String>();
		
		
		new BackgroundTask<Boolean, Object>() {

			@Override
			protected Boolean doWork(ProgressHandler handle) {
				try {
					// A sample whose validate returns a non-null string is left out, and that
					// string is listed later in the warning.
					for (Sample s : context.getSampleSet().getSamples()) {
						String result = s.validate();
						if (result != null)
							invalidNames.add(result);
						else 
							validSamples.add(s);
					}				
									
					uploader.setIncludedAttributes(factors);
					
					List<Sample> samplesForDataUpload = new ArrayList<Sample>();

					// A valid sample is prepared if it has a processing type, and every valid
					// sample is prepared when sequence variance was chosen.
					for (Sample s : validSamples) {
						if (s.hasProcessingType() || seqVariance) 
							samplesForDataUpload.add(s);
					}
					
					// This value reaches onFinished as result.
					return uploader.prepareUpload(samplesForDataUpload, handle);
				}
				catch(UserInputException x) {
					throw new AppException(x.getMessage());
				}
			}

			@Override
			protected void onFinished(boolean result) {
				// Check for invalid samples, if any print message 
				
				if (!invalidNames.isEmpty()) {
					// At most 20 entries are listed, so with 25 invalid samples the message shows
					// the first 20 followed by "Total: 25".
					final int MAX_SIZE = 20;
					String msg = "The following samples will not be uploaded because they have invalid regions:\n";
					for (int i = 0; i < invalidNames.size() && i < MAX_SIZE; i++)
						msg += 	"\n    " + invalidNames.get(i);
					if (MAX_SIZE < invalidNames.size())
						msg += "\nTotal: " + invalidNames.size();
					
					msg += "\nPossibly NCBI Build number doesn't match";
					ApplicationUi.getInstance().showWarning(HtmlUtil.splitToHtml(msg,"\n"), "Samples removed");
				}
				
				// This is checked before result, so an empty valid list always clears the upload
				// directory and shows a plain message.
				if (validSamples.isEmpty()) {
					// Nothing to do
					ApplicationUi.getInstance().showMessage("There is nothing to upload.");
					uploader.clearUploadDir();
					LoginManager.setIdleTimerActive(true);
					return;				
				}
				
				// A true result also ends the flow here, after the prepared files are cleared.
				if(result) {
					uploader.clearUploadDir();
					LoginManager.setIdleTimerActive(true);
					return;
				}

				List<String> failed=uploader.getFailedSamples();
				// getFailedSamples may be null, and a non-empty list rejects the whole upload.
				if (failed!=null && !failed.isEmpty()) {
					uploader.clearUploadDir();
					String errors = "The following sample(s) have more than 10,000 calls\n" +
							  "and cannot be submitted to Nexus DB<br>"  +
							  HtmlUtil.toHtmlList(failed) + "\n" +
							  "Please remove them from the project before " +
							  "proceeding.";
					
					ApplicationUi.getInstance().showDialog(errors, "Upload Rejected", false);
					LoginManager.setIdleTimerActive(true);
					return;
				}
												
				// This is the only path that keeps the upload directory, handing the prepared
				// uploader and the interactive flag on.
				new ProjectUploadPanel(context, DomainSession.forUser(user).createUploadManager()).upload(user, uploader, interactive);

			}
		}.start(true);
	}
}
