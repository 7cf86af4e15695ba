/*
 * Form for changing an existing virtual disk's quota and notes. populate fills it from a disk, and
 * onSave sends the edit through the user's DomainSession, then tells the card container to reload
 * its disks.
 */
package app.client.ui;

import app.client.DomainSession;
import bd.net.User;
import bd.net.VirtualDisk;
import app.util.AppException;
import app.util.UserInputException;

import java.rmi.RemoteException;

import javax.swing.JOptionPane;

public class VirtualDiskEditPanel extends VirtualDiskForm {

	VirtualDiskEditPanel(VirtualDiskPanel cardContainer, User user) {
		super(cardContainer, user);
	}

	void populate(VirtualDisk disk) {
		this.usedDiskSpace = disk.getUsedSpace();
		// The name cannot be changed here, only the quota and notes.
		diskNameField.setEditable(false);
		diskNameField.setText(disk.getName());
		// The stored quota is shown divided by 1,000,000; e.g. 5,000,000,000 displays as 5000, and
		// long division drops any remainder.
		quotaField.getModel().setValue(disk.getQuota() / 1000000L);
		notesArea.setText(disk.getNotes());
	}

	@Override
	protected void onSave() {
		try {
			DomainSession.forUser(user).editVirtualDisk(getDiskName(),
					getQuota(), getNotes());
			JOptionPane.showMessageDialog(cardContainer.getTopLevelAncestor(),
					"Virtual Disk updated successfully.");
			cardContainer.reloadDisks();
		} catch (UserInputException e) {
			throw new AppException(e);
		} catch (RemoteException e) {
			throw new AppException(e);
		}
	}
}
