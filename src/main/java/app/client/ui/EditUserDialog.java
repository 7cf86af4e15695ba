/*
 * Lets an administrator edit another user's details and status. populate fills the inherited form
 * fields from a User and locks the username and password. saveUser validates the form and sends
 * the changes through a DomainSession built for the logged-in user. saveAndEmail saves and then
 * sends a registration email only when a new password was entered. The status radio buttons are
 * created in initExtraFields, which must run before populate or saveUser use them.
 */
package app.client.ui;

import app.client.DomainSession;
import app.client.LoginManager;
import bd.net.User;
import app.util.AppException;
import app.util.UserInputException;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

/**
 * Form for an administrator for editing details and status of other users.
 */
public class EditUserDialog extends UserFormPanel {
    /**
     * Placeholder shown in the password field. A field still holding exactly this text, or only
     * whitespace, counts as no new password.
     */
    private final static String PASSWORD_MASK = "*******";

    private JRadioButton activeButton, inactiveButton;

    public EditUserDialog(UserManagementPanel parent) {
        super(parent);
    }

    public void populate(User user) {
        usernameField.setText(user.getUserName());
        realNameField.setText(user.getRealName());
        emailField.setText(user.getEmail());
        passwordField.setText(PASSWORD_MASK);
        // The username is locked so the edit always targets the same account. The password stays
        // locked until the field is clicked.
        usernameField.setEditable(false);
        passwordField.setEditable(false);

        // allow the user to edit his/her password
        // when the mouse is clicked on the password field
        passwordField.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                passwordField.setText(null);
                passwordField.setEditable(true);
            }
        });

        organizationField.setText(user.getOrganization());
        virtualDiskField.setText(user.getVirtualDisk());
        // Status 0 selects Active and any other value, such as 1 or 2, selects Inactive. doClick
        // also fires the buttons' action listeners.
        if (0 == user.getStatus()) {
            activeButton.doClick();
        }
        else {
            inactiveButton.doClick();
        }
    }

    @Override
    protected boolean saveUser() {
        if (!validateFields()) {
            JOptionPane.showMessageDialog(getTopLevelAncestor(),
               "Specify user information.");
            return false;
        }

        // Without a logged-in user there is no session to send the edit through, so the save
        // returns false with no message.
        User currentUser = LoginManager.getCurrentUser();
        if (currentUser == null) return false;
        DomainSession session = DomainSession.forUser(currentUser);
        try {
            String passText = getPassword();
            // The mask or a blank entry becomes null, so the mask text itself is never sent as the
            // new password.
            String userPassword = (PASSWORD_MASK.equals(passText)
                ||  "".equals(passText.trim())) ? null : passText;

            // status: 0 = active, 1 = inactive
            session.editUser(getUsername(),
                              getRealName(),
                              userPassword,
                              getEmail(),
                              getOrganization(),
                              getVirtualDisk(),
                              activeButton.isSelected() ? 0 : 1);

            JOptionPane.showMessageDialog(parent.getOwnerFrame(),
                "User details edited successfully.");
            // The list is reloaded before switching to it, so the edited values show.
            parent.reloadUsers();
            showUserList();
            return true;
        } catch (RemoteException e) {
            // Remote failures are rethrown wrapped, while input errors reported by the edit are
            // shown and the form stays open for correction.
            throw new AppException(e);
        } catch (UserInputException e) {
            JOptionPane.showMessageDialog(parent.getOwnerFrame(),
                "Could not edit user: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected boolean validateFields() {
        // Fails when the username, real name or email getter returns the empty string. No other
        // field is checked here.
        return !(("").equals(getUsername()) || ("").equals(getRealName()) || ("").equals(getEmail()));
    }

    @Override
    protected void saveAndEmail() {
        String passText = getPassword();
        // An email needs a new password, so the mask or a blank field stops here. Otherwise the
        // email goes out only if the save returned true.
        if (PASSWORD_MASK.equals(passText)
            ||  "".equals(passText.trim())) {

            JOptionPane.showMessageDialog(parent.getOwnerFrame(),
                "To perform this operation you need to specify/generate a new password.");
        } else {
            boolean result = saveUser();
            if (result) {
                super.sendRegistrationEmail();
            }
        }
    }

    @Override
    protected void initExtraFields() {
        Box statusBox = Box.createHorizontalBox();
        JLabel statusLabel = new JLabel("Status");
        statusLabel.setPreferredSize(new Dimension(80, 25));
        statusLabel.setMaximumSize(new Dimension(80, 25));
        statusLabel.setMaximumSize(new Dimension(80, 25));
        statusBox.add(statusLabel);
        statusBox.add(Box.createRigidArea(new Dimension(5, 1)));
        activeButton = new JRadioButton("Active");
        inactiveButton = new JRadioButton("Inactive");
        ButtonGroup statusButtons = new ButtonGroup();
        statusButtons.add(activeButton);
        statusButtons.add(inactiveButton);
        activeButton.setSelected(true);
        statusBox.add(activeButton);
        statusBox.add(inactiveButton);
        statusBox.add(Box.createHorizontalGlue());
        add(statusBox);
    }
}
