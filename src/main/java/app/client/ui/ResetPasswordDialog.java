/*
 * Modal dialog that takes a username and a domain and asks the domain session to reset that user's
 * password. The constructor builds the form, fills in the domain and shows the dialog, and it
 * blocks until Submit or Cancel disposes it.
 */
package app.client.ui;

import app.client.DomainSession;
import app.ui.ApplicationUi;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.util.AppException;
import app.util.UserInputException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog that allows the user to reset her password.
 */
public class ResetPasswordDialog extends JDialog {
	
	private JTextField domainField;
	private JTextField usernameField;

	public ResetPasswordDialog(Frame parent, String domainName) {
		super(parent);
		setTitle("Reset Password");
		buildUi();
		// Must come after buildUi, which is where domainField is created.
		domainField.setText(domainName);
		setSize(DialogUtils.getClampedDialogSize(0.4, 0.14));
		setLocation(DialogUtils.getComponentCenterLocation(this));
		// Setting modality and calling setVisible last means the constructor returns only after
		// the dialog is disposed.
		setModal(true);
		setVisible(true);
	}
	
	private void buildUi() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		Box usernameBox = Box.createHorizontalBox();
		usernameField = new JTextField();
		// Both fields share a 25-pixel height and may stretch to 1000 wide, while both labels are
		// fixed at 60 so the two fields line up.
		usernameField.setPreferredSize(new Dimension(100, 25));
		usernameField.setMinimumSize(new Dimension(100, 25));
		usernameField.setMaximumSize(new Dimension(1000, 25));
		JLabel usernameLabel = new JLabel("Username");
		usernameLabel.setPreferredSize(new Dimension(60, 25));
		usernameLabel.setMinimumSize(new Dimension(60, 25));
		usernameLabel.setMaximumSize(new Dimension(60, 25));
		usernameBox.add(usernameLabel);
		usernameBox.add(usernameField);
		panel.add(usernameBox);
		panel.add(Box.createRigidArea(new Dimension(1, 5)));
		
		Box domainBox = Box.createHorizontalBox();
		domainField = new JTextField();
		domainField.setPreferredSize(new Dimension(100, 25));
		domainField.setMinimumSize(new Dimension(100, 25));
		domainField.setMaximumSize(new Dimension(1000, 25));
		JLabel domainLabel = new JLabel("Domain");
		domainLabel.setPreferredSize(new Dimension(60, 25));
		domainLabel.setMinimumSize(new Dimension(60, 25));
		domainLabel.setMaximumSize(new Dimension(60, 25));
		domainBox.add(domainLabel);
		domainBox.add(domainField);
		panel.add(domainBox);
		panel.add(Box.createRigidArea(new Dimension(1, 5)));
		getContentPane().add(panel);
		// The actions call back through ResetPasswordDialog.this, because inside an action a plain
		// this would be the action itself.
		JPanel buttonPanel = ButtonBar.createButtonBar(new Action[] {
			new AbstractAction("Submit") {

				@Override
				public void actionPerformed(ActionEvent e) {
					ResetPasswordDialog.this.submit();
				}
			},
			new AbstractAction("Cancel") {

				@Override
				public void actionPerformed(ActionEvent e) {
					ResetPasswordDialog.this.close();
				}
			}
		}, true, 5);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	}

	private void submit() {
		String domainName = domainField.getText();
		String userName = usernameField.getText();
		// Domain is checked before username, so only the first missing value is reported; values
		// are not trimmed, so a field holding only spaces passes.
		if (domainName == null || "".equals(domainName)) {
			ApplicationUi.getInstance().showMessageDialog(this, "Domain is required to reset password.", "Message");
		} else if (userName == null || "".equals(userName)) {
			ApplicationUi.getInstance().showMessageDialog(this, "Username is required to reset password.", "Message");
		} else {
			// Any failure is rethrown before close() is reached, so the dialog stays open after an
			// error.
			try {
				DomainSession.resetPassword(domainName, userName);
				ApplicationUi.getInstance().showMessageDialog(this, "New password has been emailed to you.", "Message");
			} catch (UserInputException e) {
				throw new AppException(e);
			} catch (RemoteException e) {
				throw new AppException(e);
			}
			// Reached only after a successful reset and its confirmation message.
			close();
		}
	}

	private void close() {
		dispose();
	}
	
}
