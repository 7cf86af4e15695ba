/*
 * A modal dialog that collects account details, checks the required fields, and registers the
 * account for a domain together with a serial number. The constructor builds the form, fills in
 * the domain, and shows the dialog; because it is modal, the constructor does not return until the
 * dialog is disposed. Submit sends the details through DomainSession. Demo serial numbers get the
 * domain's demo user information shown back; other serials get a notice that the request was
 * submitted.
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
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class RegisterAccountDialog extends JDialog {

    /**
     * The domain is set after buildLayout because the field only exists from then on. setVisible
     * is last because it blocks until close.
     */
    public RegisterAccountDialog(Frame owner, String domain, String serialNumber) {
        super(owner);
        this.setTitle("Register Account");
        this.serialNumber = serialNumber;
        buildLayout();
        this.domainField.setText(domain);
        this.setSize(DialogUtils.getClampedDialogSize(.4, .3));
        this.setLocation(DialogUtils.getComponentCenterLocation(this));
        this.setModal(true);
        this.setVisible(true);
    }

    /**
     * Each row is a horizontal box with a fixed 60x25 label and a field that can grow from 100 to
     * 1000 pixels wide but stays 25 high; 5-pixel rigid areas separate the rows.
     */
    private void buildLayout() {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        Box firstNameBox = Box.createHorizontalBox();
        firstNameField = new JTextField();
        firstNameField.setPreferredSize(new Dimension(100, 25));
        firstNameField.setMinimumSize(new Dimension(100, 25));
        firstNameField.setMaximumSize(new Dimension(1000, 25));
        JLabel jLabel = new JLabel("First Name");
        jLabel.setPreferredSize(new Dimension(60, 25));
        jLabel.setMinimumSize(new Dimension(60, 25));
        jLabel.setMaximumSize(new Dimension(60, 25));
        firstNameBox.add(jLabel);
        firstNameBox.add(firstNameField);
        mainPanel.add(firstNameBox);
        mainPanel.add(Box.createRigidArea(new Dimension(1, 5)));

        Box lastNameBox = Box.createHorizontalBox();
        lastNameField = new JTextField();
        lastNameField.setPreferredSize(new Dimension(100, 25));
        lastNameField.setMinimumSize(new Dimension(100, 25));
        lastNameField.setMaximumSize(new Dimension(1000, 25));
        jLabel = new JLabel("Last Name");
        jLabel.setPreferredSize(new Dimension(60, 25));
        jLabel.setMinimumSize(new Dimension(60, 25));
        jLabel.setMaximumSize(new Dimension(60, 25));
        lastNameBox.add(jLabel);
        lastNameBox.add(lastNameField);
        mainPanel.add(lastNameBox);
        mainPanel.add(Box.createRigidArea(new Dimension(1, 5)));

        Box emailBox = Box.createHorizontalBox();
        emailField = new JTextField();
        emailField.setPreferredSize(new Dimension(100, 25));
        emailField.setMinimumSize(new Dimension(100, 25));
        emailField.setMaximumSize(new Dimension(1000, 25));
        jLabel = new JLabel("Email");
        jLabel.setMinimumSize(new Dimension(60, 25));
        jLabel.setMaximumSize(new Dimension(60, 25));
        jLabel.setPreferredSize(new Dimension(60, 25));
        emailBox.add(jLabel);
        emailBox.add(emailField);
        mainPanel.add(emailBox);
        mainPanel.add(Box.createRigidArea(new Dimension(1, 5)));

        Box domainBox = Box.createHorizontalBox();
        domainField = new JTextField();
        domainField.setPreferredSize(new Dimension(100, 25));
        domainField.setMinimumSize(new Dimension(100, 25));
        domainField.setMaximumSize(new Dimension(1000, 25));
        jLabel = new JLabel("Domain");
        jLabel.setMinimumSize(new Dimension(60, 25));
        jLabel.setMaximumSize(new Dimension(60, 25));
        jLabel.setPreferredSize(new Dimension(60, 25));
        domainBox.add(jLabel);
        domainBox.add(domainField);
        mainPanel.add(domainBox);
        mainPanel.add(Box.createRigidArea(new Dimension(1, 5)));

        Box addressBox = Box.createHorizontalBox();
        // The address text area in its scroll pane has no size limits, unlike the fixed-height
        // rows, so it can take the extra vertical space of the column.
        addressArea = new JTextArea();
        jLabel = new JLabel("Address");
        jLabel.setPreferredSize(new Dimension(60, 25));
        jLabel.setMinimumSize(new Dimension(60, 25));
        jLabel.setMaximumSize(new Dimension(60, 25));
        addressBox.add(jLabel);
        addressBox.add(new JScrollPane(addressArea));
        mainPanel.add(addressBox);
        mainPanel.add(Box.createRigidArea(new Dimension(1, 5)));

        Box phoneBox = Box.createHorizontalBox();
        phoneField = new JTextField();
        phoneField.setPreferredSize(new Dimension(100, 25));
        phoneField.setMinimumSize(new Dimension(100, 25));
        phoneField.setMaximumSize(new Dimension(1000, 25));
        jLabel = new JLabel("Phone");
        jLabel.setPreferredSize(new Dimension(60, 25));
        jLabel.setMinimumSize(new Dimension(60, 25));
        jLabel.setMaximumSize(new Dimension(60, 25));
        phoneBox.add(jLabel);
        phoneBox.add(phoneField);
        mainPanel.add(phoneBox);
        // Added without a constraint, so the form sits in the content pane's center and the
        // buttons go south.
        this.getContentPane().add(mainPanel);

        Action submitAction = new AbstractAction("Submit") {
            public void actionPerformed(ActionEvent actionEvent) {
                submit();
            }
        };

        Action cancelAction = new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent actionEvent) {
                close();
            }
        };

        JPanel buttonPanel = ButtonBar.createButtons(new Action[]{submitAction, cancelAction}, true, 5);
        this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    }

    /**
     * Checks first name, last name, email and domain in that order. The first blank or
     * whitespace-only field shows its message and leaves the dialog open. Address and phone are
     * optional.
     */
    private void submit() {
        String firstName = firstNameField.getText();
        String lastName = lastNameField.getText();
        String email = emailField.getText();
        String domain = domainField.getText();
        if (firstName != null && !"".equals(firstName.trim())) {
            if (lastName != null && !"".equals(lastName.trim())) {
                if (email != null && !"".equals(email.trim())) {
                    if (domain != null && !"".equals(domain.trim())) {
                        // Values are sent as typed, untrimmed; trimming is only used for the blank
                        // checks. Each key is the label followed by a colon and a space.
                        HashMap<String, String> startupInfo = new HashMap<String, String>();
                        startupInfo.put("FirstName: ", firstName);
                        startupInfo.put("LastName: ", lastName);
                        startupInfo.put("Email: ", email);
                        startupInfo.put("Address: ", addressArea.getText());
                        startupInfo.put("Phone: ", phoneField.getText());
                        startupInfo.put("Serial Number: ", serialNumber);

                        try {
                            DomainSession.registerAccount(domain, startupInfo);
                            // Any serial containing "demo" in any case, such as "TRIALDEMO",
                            // fetches and shows the demo user info for the domain.
                            if (serialNumber.toLowerCase().indexOf("demo") > -1) {
                                String demoUserInfo = DomainSession.getDemoUserInfo(domain);
                                ApplicationUi.getInstance().showMessage(this, demoUserInfo, "Message");
                            } else {
                                ApplicationUi.getInstance().showMessage(this, "Your request for a Nexus DB account has been submitted. \n\nYour account will be created in one business day.", "Message");
                            }
                        } catch (UserInputException e1) {
                            throw new AppException(e1);
                        } catch (RemoteException e2) {
                            throw new AppException(e2);
                        }
                        // Reached only after registration and its message succeed.
                        this.close();
                    } else ApplicationUi.getInstance().showMessage(this, "Domain is required for registration.", "Message");
                } else ApplicationUi.getInstance().showMessage(this, "Email is required for registration.", "Message");
            } else ApplicationUi.getInstance().showMessage(this, "LastName is required for registration.", "Message");
        } else ApplicationUi.getInstance().showMessage(this, "FirstName is required for registration.", "Message");
    }

    private void close() {
        this.dispose();
    }

    /**
     * Created in buildLayout and read by submit; serialNumber comes from the constructor.
     */
    private JTextField firstNameField;
    private JTextField lastNameField;
    private JTextField emailField;
    private JTextField domainField;
    private JTextArea addressArea;
    private JTextField phoneField;
    private String serialNumber;

}
