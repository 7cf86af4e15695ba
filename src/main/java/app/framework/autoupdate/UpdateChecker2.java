/*
 * Asks UpdateChecker whether a newer build exists, then starts a download, warns that the check
 * failed, or announces a release that needs a new license. checkAndUpdate creates a new
 * UpdateChecker on each call from the stored application name and license. When the update goes
 * ahead it creates update.zip in the working directory and hands it to the shared PatchDownloader,
 * whose download returns at once while the transfer continues in the background. isUpdateAvailable
 * repeats the check silently with a NullTaskMonitor.
 */
package app.framework.autoupdate;

import app.framework.ProductInfo;
import app.framework.UpdateSettings;
import app.ui.InputField;
import app.ui.NullTaskMonitor;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

public class UpdateChecker2 {
	
	public UpdateChecker2(String applicationName, String licenseID, Frame updateOwner) {
		appName = applicationName;
		license = licenseID;
		parentFrame = updateOwner;
	}

	private String appName;
	private Frame parentFrame;
	
	private File updateFile;
	String license;
	
	private String getBuild( String versionBuild ) {
		return splitVersionField( versionBuild, 1 );
	}
	
	private String getVersion( String versionBuild ) {
		return splitVersionField( versionBuild, 0 );
	}
	
	/**
	 * Expects a version and build joined by an underscore, so "4.2_117" gives "4.2" at index 0 and
	 * "117" at index 1; a name with no underscore makes index 1 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private String splitVersionField( String versionBuild, int idx  ) {
		return versionBuild.split( "_" )[idx];
	}
	
	public void checkAndUpdate( InputField progress ) {
				
		try {

			UpdateChecker check = new UpdateChecker( appName, license, progress );
			if( check.checkForUpdate() ) {
				// Non-patch updates go ahead without a prompt; only a patch update needs both the
				// upgrade setting and the user's consent.
				boolean proceed = true;
				
				String lastRevision =check.getUpdateName();

				if( check.isPatchUpdate() ) {
					if (UpdateSettings.isUpgradeEnabled()) {
						String message = "Version " + getVersion( lastRevision ) + " build " + getBuild( lastRevision ) + " of " + appName + " is available." + "\n"
							  + check.getLatestName() + "\n" + "Proceed with upgrade?";	
						String[] options = {"Proceed", "Later"};
						// Option index 0 is Proceed; choosing Later or closing the dialog (which
						// returns -1) cancels.
						proceed = ( JOptionPane.showOptionDialog( parentFrame, message, "Upgrade?", JOptionPane.OK_CANCEL_OPTION,
						            JOptionPane.QUESTION_MESSAGE, null, options, null ) == 0 ) ? true : false;
					} else {
						proceed = false;
					}
					
				}

				if( proceed ) {
					
					progress.setText("Loading software update");
					
					updateFile = new File("update.zip");
				
					// createNewFile leaves an existing update.zip in place, and any IOException it
					// throws is caught below and only printed.
					updateFile.createNewFile();
					
					PatchDownloader.getInstance().download(check, updateFile);					
				}
				
			} else if (check.getLatestName() != null && check.getLatestName().length() != 0){
				// A failed check with a non-empty latest name shows that text as the start of the
				// warning, followed by the support contact.
				String message = check.getLatestName()  +
						"\nCould be caused by corporate firewall settings or using of proxy server." +
						"\nContact "
						+ ProductInfo.getSupportEmailAddress();
				
				JOptionPane.showMessageDialog( parentFrame,
						message,
						ProductInfo.getProductNameStatic() + " Update Failed", JOptionPane.WARNING_MESSAGE);
			} else {
				// With no failure text, a non-null update label produces a message that tells the
				// user to request a new license.
				String updateAvailableName = check.getUpdateLabel();
				if(updateAvailableName != null){
					String message = updateAvailableName + " is now available.\nPlease go to www.software-vendor.example to request a new license and download instructions.";
					JOptionPane.showMessageDialog(parentFrame, message, "New Version Released!", JOptionPane.INFORMATION_MESSAGE);
				}
				
			}
		} catch (IOException x) {
			x.printStackTrace();
		}

	}

	/**
	 * Shows the exception's message. With a null exception on an OS whose name contains Vista, it
	 * shows an administrator hint instead. With a null exception on any other OS the text is
	 * empty. The result is always false.
	 */
	private boolean showUpdateError( IOException x){

				String MSG_VISTA_UPDATE_ERROR = "\nTo perform update run " + appName + " as Administator";
   				String MSG_UPDATE_ERROR = (x != null) ? x.getMessage() : "";
					if (System.getProperty("os.name").contains("Vista") && x == null) {    						
						MSG_UPDATE_ERROR = MSG_VISTA_UPDATE_ERROR;
					}
					JOptionPane.showMessageDialog(parentFrame, MSG_UPDATE_ERROR , ProductInfo.getProductNameStatic() + " Update Failed", JOptionPane.WARNING_MESSAGE);

		return false;
	}
	
	public boolean isUpdateAvailable() {
		
		boolean result = true;
		
		UpdateChecker check = new UpdateChecker( appName , license, new NullTaskMonitor());	
				
		// The result is true when the check succeeds, and also when it fails but still gives an
		// update label; only a failed check with a null label gives false.
		if( !check.checkForUpdate() ) {
			if( check.getUpdateLabel() == null ) {
				result = false;
			}			
		}
		
		return result;
	}
}
