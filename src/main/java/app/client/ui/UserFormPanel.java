/*
 * Swing form for creating a user account: six text fields, a password generator, and Save, Cancel
 * and Save & Email buttons. Save checks that every field is filled, asks a DomainSession for the
 * logged-in user to add the user, and on success reloads the parent's list and flips the parent's
 * CardLayout back to "UserListPanel". Save & Email does the same, then sends a registration email
 * built from the current field values. Subclasses can add fields through initExtraFields, which
 * runs after the six standard rows and before the buttons.
 */
package app.client.ui;

import app.client.DomainSession;
import app.client.LoginManager;
import bd.net.User;
import app.ui.ButtonBar;
import app.util.UserInputException;
import app.util.AppException;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class UserFormPanel extends JPanel {
    protected JTextField usernameField;
    protected JPasswordField passwordField;
    protected JTextField realNameField;
    protected JTextField emailField;
    protected JTextField virtualDiskField;
    /**
     * The parent must use a CardLayout with a card named "UserListPanel", and must provide
     * getOwnerFrame and reloadUsers.
     */
    protected UserManagementPanel parent;
    protected JButton saveAndEmailButton;
    protected JTextField organizationField;

    public UserFormPanel(UserManagementPanel parent) {
        this.parent = parent;
        buildLayout();
    }

    private void buildLayout() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        Box rowBox = Box.createHorizontalBox();
        this.usernameField = new JTextField();
        // Fixed 25-pixel height with widths from 100 to 1000 lets the vertical BoxLayout stretch
        // each field sideways but never taller.
        this.usernameField.setPreferredSize(new Dimension(100, 25));
        this.usernameField.setMinimumSize(new Dimension (100, 25));
        this.usernameField.setMaximumSize(new Dimension (1000, 25));
        JLabel usernameLabel = new JLabel("Username");
        // An 80-pixel label width keeps every field's left edge lined up across rows.
        usernameLabel.setPreferredSize(new Dimension(80, 25));
        usernameLabel.setMaximumSize(new Dimension(80, 25));
        usernameLabel.setMaximumSize(new Dimension(80, 25));
        rowBox.add(usernameLabel);
        rowBox.add(Box.createRigidArea(new Dimension(5, 1)));
        rowBox.add(usernameField);
        add(rowBox);
        add(Box.createRigidArea(new Dimension(1, 5)));

        rowBox = Box.createHorizontalBox();
        this.passwordField = new JPasswordField();
        this.passwordField.setPreferredSize(new Dimension(100, 25));
        this.passwordField.setMinimumSize(new Dimension (100, 25));
        this.passwordField.setMaximumSize(new Dimension (1000, 25));
        JLabel passwordLabel = new JLabel("Password");
        passwordLabel.setPreferredSize(new Dimension(80, 25));
        passwordLabel.setMaximumSize(new Dimension(80, 25));
        passwordLabel.setMaximumSize(new Dimension(80, 25));
        rowBox.add(passwordLabel);
        rowBox.add(Box.createRigidArea(new Dimension(5, 1)));
        rowBox.add(passwordField);
        rowBox.add(Box.createRigidArea(new Dimension(5, 1)));
        // The generated password is fetched from the server and written into the field, where the
        // user can still edit it.
        rowBox.add(new JButton(new AbstractAction("Generate Password") {
            public void actionPerformed(ActionEvent e) {
                generatePassword();
            }
        }));
        add(rowBox);
        add(Box.createRigidArea(new Dimension(1, 5)));

        rowBox = Box.createHorizontalBox();
        this.realNameField = new JTextField();
        this.realNameField.setPreferredSize(new Dimension(100, 25));
        this.realNameField.setMinimumSize(new Dimension (100, 25));
        this.realNameField.setMaximumSize(new Dimension (1000, 25));
        JLabel realNameLabel = new JLabel("Real Name");
        realNameLabel.setPreferredSize(new Dimension(80, 25));
        realNameLabel.setMaximumSize(new Dimension(80, 25));
        realNameLabel.setMaximumSize(new Dimension(80, 25));
        rowBox.add(realNameLabel);
        rowBox.add(Box.createRigidArea(new Dimension(5, 1)));
        rowBox.add(realNameField);
        add(rowBox);
        add(Box.createRigidArea(new Dimension(1, 5)));

        rowBox = Box.createHorizontalBox();
        this.emailField = new JTextField();
        this.emailField.setPreferredSize(new Dimension(100, 25));
        this.emailField.setMinimumSize(new Dimension (100, 25));
        this.emailField.setMaximumSize(new Dimension (1000, 25));
        JLabel emailLabel = new JLabel("Email");
        emailLabel.setPreferredSize(new Dimension(80, 25));
        emailLabel.setMaximumSize(new Dimension(80, 25));
        emailLabel.setMaximumSize(new Dimension(80, 25));
        rowBox.add(emailLabel);
        rowBox.add(Box.createRigidArea(new Dimension(5, 1)));
        rowBox.add(emailField);
        add(rowBox);
        add(Box.createRigidArea(new Dimension(1, 5)));

        rowBox = Box.createHorizontalBox();
        this.organizationField = new JTextField();
        this.organizationField.setPreferredSize(new Dimension(100, 25));
        this.organizationField.setMinimumSize(new Dimension (100, 25));
        this.organizationField.setMaximumSize(new Dimension (1000, 25));
        JLabel organizationLabel = new JLabel("Organization");
        organizationLabel.setPreferredSize(new Dimension(80, 25));
        organizationLabel.setMaximumSize(new Dimension(80, 25));
        organizationLabel.setMaximumSize(new Dimension(80, 25));
        rowBox.add(organizationLabel);
        rowBox.add(Box.createRigidArea(new Dimension(5, 1)));
        rowBox.add(organizationField);
        add(rowBox);
        add(Box.createRigidArea(new Dimension(1, 5)));

        rowBox = Box.createHorizontalBox();
        this.virtualDiskField = new JTextField();
        this.virtualDiskField.setPreferredSize(new Dimension(100, 25));
        this.virtualDiskField.setMinimumSize(new Dimension (100, 25));
        this.virtualDiskField.setMaximumSize(new Dimension (1000, 25));
        JLabel virtualDiskLabel = new JLabel("Virtual Disk");
        virtualDiskLabel.setPreferredSize(new Dimension(80, 25));
        virtualDiskLabel.setMaximumSize(new Dimension(80, 25));
        virtualDiskLabel.setMaximumSize(new Dimension(80, 25));
        rowBox.add(virtualDiskLabel);
        rowBox.add(Box.createRigidArea(new Dimension(5, 1)));
        rowBox.add(virtualDiskField);
        add(rowBox);
        add(Box.createRigidArea(new Dimension(1, 5)));

        // Extra rows from subclasses appear between the standard fields and the button bar.
        initExtraFields();

        // Kept as a field, unlike the other buttons, so subclasses can reach it.
        this.saveAndEmailButton = new JButton(new AbstractAction("Save & Email") {
            public void actionPerformed(ActionEvent e) {
                saveAndEmail();
            }
        });

        JPanel buttonBar = ButtonBar.createButtonBar(new JButton[] {
                new JButton(new AbstractAction("Save") {
                    public void actionPerformed(ActionEvent e) {
                        // The form stays open when saving fails, so the entered values are kept
                        // for correction.
                        if (saveUser()) {
                            showUserList();
                        }
                    }
                }),
                new JButton(new AbstractAction("Cancel") {
                    public void actionPerformed(ActionEvent e) {
                        showUserList();
                    }
                }),
                saveAndEmailButton }, true, 5);

        rowBox = Box.createHorizontalBox();
        rowBox.add(buttonBar);

        // Absorb extra space
        add(Box.createVerticalGlue());

        add(rowBox);
    }

    /**
     * Override to achieve functionality in subclasses.
     */
    protected void initExtraFields() {
        // NOP
    }

    /**
     * Clears all six fields; the getters already map null text to "".
     */
    public void clearFields() {
        this.usernameField.setText(null);
        this.passwordField.setText(null);
        this.realNameField.setText(null);
        this.emailField.setText(null);
        this.organizationField.setText(null);
        this.virtualDiskField.setText(null);
    }

    protected void showUserList() {
        // Hands control back to the list card in the parent's CardLayout; this panel keeps its
        // field values.
        CardLayout layout = (CardLayout) parent.getLayout();
        layout.show(parent, "UserListPanel");
    }


    /**
     * Every field is required; text fields are trimmed first, so "  " counts as empty, but the
     * password is not trimmed.
     */
    protected boolean validateFields() {
        return  !"".equals(getUsername()) &&
                !"".equals(getRealName()) &&
                !"".equals(getPassword()) &&
                !"".equals(getEmail()) &&
                !"".equals(getOrganization()) &&
                !"".equals(getVirtualDisk());
    }

    protected String getUsername() {
        // Returns the trimmed text, or "" if the field returns null.
        return this.usernameField.getText() != null ? this.usernameField.getText().trim() : "";
    }

    protected String getRealName() {
        return this.realNameField.getText() != null ? this.realNameField.getText().trim() : "";
    }

    protected String getPassword() {
        // The password is returned exactly as typed, including spaces, and is "" when empty.
        char[] passwordChars = passwordField.getPassword();
        return (passwordChars != null && passwordChars.length > 0) ? new String(passwordChars) : "";
    }

    protected String getEmail() {
        return emailField.getText() != null ? emailField.getText().trim() : "";
    }

    protected String getOrganization() {
        return organizationField.getText() != null ? organizationField.getText().trim() : "";
    }

    protected String getVirtualDisk() {
        return virtualDiskField.getText() != null ? virtualDiskField.getText().trim() : "";
    }

    protected boolean saveUser() {
        // Validation runs before a session is created, so incomplete input never reaches the
        // server.
        if (!validateFields()) {
            JOptionPane.showMessageDialog(this.getTopLevelAncestor(), "All fields are required.");
            return false;
        }
        DomainSession client = createClient();
        // With no logged-in user this returns false without any message.
        if (client == null) { return false; }
        try {
            try {
                // The arguments go in the order username, real name, password, email,
                // organization, virtual disk.
                client.addUser(getUsername(), getRealName(), getPassword(), getEmail(),
                        getOrganization(), getVirtualDisk());
                JOptionPane.showMessageDialog(parent.getOwnerFrame(), "User created successfully");
            } catch (UserInputException e) {
                JOptionPane.showMessageDialog(parent.getOwnerFrame(), "Could not create user: " +
                                                                      e.getMessage());
                return false;
            }
            // Reloading only after a successful add means the list reflects the new account.
            parent.reloadUsers();
        } catch (RemoteException e) {
            // Remote failures are rethrown as AppException instead of being reported through the
            // return value.
            throw new AppException(e);
        }
        return true;
    }

    private void generatePassword() {
        DomainSession client = createClient();
        if (client == null) { return; }
        // The field is made editable before the server call, so it ends up editable even if the
        // call throws.
        passwordField.setEditable(true);
        try {
            // Replaces whatever password was typed with the server-generated one.
            passwordField.setText(client.getRandomPassword());
        } catch (UserInputException e) {
            throw new AppException(e);
        } catch (RemoteException e) {
            throw new AppException(e);
        }
    }

    /**
     * Reads the current email, name and password fields, so it must run before the fields are
     * cleared or changed.
     */
    protected void sendRegistrationEmail() {
        DomainSession client = createClient();
        if (client == null) { return; }
        try {
            // Only the recipient, subject and body are given; the other three arguments are null.
            client.sendEmail(getEmail(), null, null, "Nexus DB Account Registration", null,
                registrationEmailBody());
        } catch (UserInputException e) {
            throw new AppException(e);
        } catch (RemoteException e) {
            throw new AppException(e);
        }
    }

    /**
     * Opens a session as the logged-in user, or returns null when nobody is logged in; callers
     * treat null as a silent no-op.
     */
    private DomainSession createClient() {
        User user = LoginManager.getCurrentUser();
        if (user == null) { return null; }
        return DomainSession.forUser(user);
    }

    /**
     * The body includes the username and plain password from the form fields.
     */
    protected String registrationEmailBody() {
        return  "Dear " + getRealName() + ",\n\n" +
        "Your Nexus DB account has been activated. Your user name and password are:\n" +
        "User Name: " + getUsername() + "\n" +
        "Password: " + getPassword() + "\n\n" +
        "You will be able to change your password after successfully logging into Nexus DB.\n\n" +
        "Thank you,\n" +
        "Nexus DB Administrator";
    }

    /**
     * The email is sent only after a successful save, and the view switches to the list
     * afterwards.
     */
    protected void saveAndEmail() {
        if (saveUser()) {
            sendRegistrationEmail();
            showUserList();
        }
    }

}
