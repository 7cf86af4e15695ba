/*
 * Runs a patch download on a SwingWorker and shows its progress in a JProgressBar that
 * showProgressDialog puts in a message dialog. download stores the target file, builds the bar and
 * an InputField adapter, and passes both to UpdateChecker.download on a background thread. A
 * shutdown hook added in the constructor waits for any running download at JVM exit and then
 * deletes the file if deleteOnExit is set.
 */
package app.framework.autoupdate;

import app.ui.InputField;

import java.awt.Frame;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class PatchDownloader {
	private static PatchDownloader instance = null;
	private SwingWorker<Boolean, Object> worker;
	private InputField progressListener;
	private JProgressBar progressBar; 
	private File downloadFile;
	private boolean deleteOnExit;
	
	private PatchDownloader(){

			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					if( downloadFile != null && downloadFile.exists()) {
						// A download still running at exit forces deletion, because the file on
						// disk is incomplete.
						if (isDownloading()) {
							deleteOnExit = true;
						}
						while (isDownloading()) {

							// wait for the download to finish
						}
						if(deleteOnExit){
							boolean deleted = downloadFile.delete();
							System.out.println( downloadFile.getName() + " deleted: " + deleted);
						}
					}
				}
			});

	}
	
	public static PatchDownloader getInstance(){
		if(instance == null) {
			instance = new PatchDownloader();
		}
		return instance;
	}
	
	private void setProgress(int value){
		// Clamps to the bar's 0 to 100 range; for example a fraction of 1.05 becomes 105 in
		// setValue and is stored as 100.
		if (value < 0) {
			value = 0;
		} else if (value > 100) {
			value = 100;
		}
		
		progressBar.setValue(value);
	}
	
	public void download(final UpdateChecker checker, final File downloadFile) {
		this.downloadFile = downloadFile;
		progressBar = new JProgressBar();
		
		progressListener = (new InputField() {
			@Override
			public void setValue(double newValue) {
				// The cast truncates, so a fraction of 0.499 shows as 49.
				final int p = (int)(newValue*100);
				PatchDownloader.this.setProgress(p);
			}			
			
			@Override
			public void setText(String newValue) {}
	
			@Override
			public void setEnabled(boolean enabled) {				
				// The enabled flag doubles as the delete-on-exit switch, and isEditable reads the
				// same field back.
				deleteOnExit = enabled;
			}	
			
			
			@Override
			public boolean isEditable() {
				return deleteOnExit;
			}

			@Override
			public String getText() {
				return null;
			}

			@Override
			public void setEditable(boolean editable) {}
		});	
		
		worker = new SwingWorker<Boolean, Object>() {			
			@Override
			protected Boolean doInBackground() throws Exception {
				return checker.download(PatchDownloader.this.downloadFile, null, progressListener);
			}
			
			
			@Override
			protected void done() {				
				try {
					// A false result from UpdateChecker.download removes the partial file; an
					// exception from get() is ignored and leaves the file in place.
					if (!get()) {
						PatchDownloader.this.downloadFile.delete();
					}
				} catch (Exception x) {
				}
			}
		};
		worker.execute();
	}
	
	public boolean isDownloading(){
		// True only after download has created a worker and until that worker reaches DONE.
		return worker != null && SwingWorker.StateValue.DONE != worker.getState();
	}
	
	public void showProgressDialog(Frame owner) {
		JOptionPane.showMessageDialog(owner, progressBar, "Downloading software patch...", JOptionPane.PLAIN_MESSAGE);
	}
}
