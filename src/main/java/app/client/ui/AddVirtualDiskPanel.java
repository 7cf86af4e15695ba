/*
 * Adds a virtual disk using the form's name, quota and notes through the user's domain session,
 * confirms it, then reloads the disk list.
 */
package app.client.ui;

import app.client.DomainSession;
import bd.net.User;
import app.util.AppException;
import app.util.UserInputException;

import java.rmi.RemoteException;

import javax.swing.JOptionPane;

/**
 * Card panel that allows to add a new virtual disk.
 */
public class AddVirtualDiskPanel extends VirtualDiskForm {

	public AddVirtualDiskPanel(VirtualDiskPanel node, User user) {
		super(node, user);
	}

	@Override
	protected void onSave() {
		// Both failures are rethrown as AppException, so the confirmation and the reload happen
		// only after the disk was added.
		try {
			DomainSession rp = DomainSession.forUser(user);
			rp.addVirtualDisk(getDiskName(), getQuota(), getNotes());
			JOptionPane.showMessageDialog(cardContainer.getTopLevelAncestor(), "Virtual Disk has been added.");
			cardContainer.reloadDisks();
		} catch (UserInputException e) {
			throw new AppException(e);
		} catch (RemoteException e) {
			throw new AppException(e);
		}
	}

	
}
