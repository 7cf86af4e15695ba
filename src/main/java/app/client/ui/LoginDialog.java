/*
 * A modal login dialog collects username, password and domain, and offers links to register an
 * account or reset a password. The constructor builds the content, sizes and centres the window
 * and makes it modal. Every button and link closes the dialog through finish, which records a flag
 * read later by isConfirmed. The getters then return the trimmed username and domain and the
 * password as a String.
 */
package app.client.ui;

import app.framework.license.LicenseManager2;
import app.ui.ButtonBar;
import app.ui.DialogUtils;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXHyperlink;

public class LoginDialog extends JDialog {

    private JTextField usernameField;

    private JPasswordField passwordField;

    private JTextField domainField;

    /**
     * Set to true by the constructor and overwritten by finish with its argument; callers read it
     * through isConfirmed once the modal dialog has closed.
     */
    private boolean confirmed;

    public LoginDialog(Frame owner) {
        super(owner);
        setTitle("Login");
        buildContent();
        confirmed = true;
        pack();
        Dimension size = getSize();
        // The width comes from DialogUtils.getClampedDialogSize with 0.4 and 0.18, while the
        // height stays at the packed height, so the rows are not stretched vertically.
        size = DialogUtils.getClampedDialogSize(0.4, 0.18);
        setSize(new Dimension(size.width, getSize().height));
        setLocation(DialogUtils.getComponentCenterLocation(this));
        // Modal is set last, so setVisible(true) blocks until finish disposes the dialog.
        setModal(true);
    }

    /**
     * Fills in known values; a null username or domain leaves that field empty.
     */
    public LoginDialog(Frame owner, String username, String domain) {
        this(owner);
        if (username !=
                null) {
            usernameField.setText(username);
        }
        if (domain !=
                null) {
            domainField.setText(domain);
        }
    }

    private void buildContent() {
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        {
            JPanel p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
            p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            p.add(Box.createHorizontalGlue());
            {
                usernameField = new JTextField();
                usernameField.setPreferredSize(new Dimension(100, 25));
                usernameField.setMinimumSize(new Dimension(100, 25));
                // Height is fixed at 25 while the width may grow to 1000, so BoxLayout stretches
                // the field sideways only.
                usernameField.setMaximumSize(new Dimension(1000, 25));
                JLabel l = new JLabel("Username");
                l.setPreferredSize(new Dimension(100, 25));
                l.setMaximumSize(new Dimension(100, 25));
                l.setMaximumSize(new Dimension(100, 25));
                Box b = Box.createHorizontalBox();
                b.add(l);
                b.add(Box.createRigidArea(new Dimension(5, 1)));
                b.add(usernameField);
                add(b);
                p.add(b);
                p.add(Box.createVerticalStrut(5));
            }
            {
                passwordField = new JPasswordField();
                passwordField.setPreferredSize(new Dimension(100, 25));
                passwordField.setMinimumSize(new Dimension(100, 25));
                passwordField.setMaximumSize(new Dimension(1000, 25));
                JLabel l = new JLabel("Password");
                l.setPreferredSize(new Dimension(100, 25));
                l.setMaximumSize(new Dimension(100, 25));
                l.setMaximumSize(new Dimension(100, 25));
                Box b = Box.createHorizontalBox();
                b.add(l);
                b.add(Box.createRigidArea(new Dimension(5, 1)));
                b.add(passwordField);
                p.add(b);
                p.add(Box.createVerticalStrut(5));
            }
            {
                domainField = new JTextField();
                domainField.setPreferredSize(new Dimension(100, 25));
                domainField.setMinimumSize(new Dimension(100, 25));
                domainField.setMaximumSize(new Dimension(1000, 25));
                Box b = Box.createHorizontalBox();
                JLabel l = new JLabel("Domain");
                l.setPreferredSize(new Dimension(100, 25));
                l.setMaximumSize(new Dimension(100, 25));
                l.setMaximumSize(new Dimension(100, 25));
                b.add(l);
                b.add(Box.createRigidArea(new Dimension(5, 1)));
                b.add(domainField);
                p.add(b);
            }
            p.add(Box.createHorizontalGlue());
            getContentPane().add(p);
        }
        // Ok calls finish with false and Cancel with true; finish stores that value as confirmed.
        Action[] actions = new Action[]{
            new AbstractAction("Ok") {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    LoginDialog.this.finish(false);
                }
            },
            new AbstractAction("Cancel") {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    LoginDialog.this.finish(true);
                }
            }};

        getContentPane().add(ButtonBar.createButtonBar(actions, true, 10));

        // Giving each field the Ok action makes Enter in any of them act like pressing Ok.
        domainField.setAction(actions[0]);
        passwordField.setAction(actions[0]);
        usernameField.setAction(actions[0]);

        getContentPane().add(Box.createVerticalGlue());
        {
            Box b = Box.createHorizontalBox();
            b.add(Box.createHorizontalStrut(5));
            JXHyperlink hl = new JXHyperlink(new AbstractAction("Register Account") {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The login dialog is closed before the registration dialog opens, which gets
                    // the typed domain and LicenseManager2's serial number.
                    LoginDialog.this.finish(true);
                    new RegisterAccountDialog((Frame) LoginDialog.this.getOwner(), domainField.getText(), LicenseManager2.getSerialNumber());
                }
            });
            b.add(hl);
            b.add(Box.createHorizontalGlue());
            hl = new JXHyperlink(new AbstractAction("Forgot Password") {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Closes the login dialog, then opens the password reset dialog for the typed
                    // domain.
                    LoginDialog.this.finish(true);
                    new ResetPasswordDialog((Frame) LoginDialog.this.getOwner(), domainField.getText());
                }
            });
            b.add(hl);
            b.add(Box.createHorizontalStrut(5));
            getContentPane().add(b);
        }
        getContentPane().add(Box.createRigidArea(new Dimension(1, 5)));
    }

    /**
     * dispose closes the window, which releases a caller blocked in setVisible.
     */
    private void finish(boolean cancel) {
        confirmed = cancel;
        dispose();

    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public String getUsername() {
        // Leading and trailing spaces are trimmed; the domain is handled the same way.
        String u = usernameField.getText();
        if (u !=
                null) {
            u = u.trim();
        }
        return u;
    }

    public String getPassword() {
        // Turns the field's character array into a String, or returns null if the array is null.
        char[] pchars = passwordField.getPassword();
        return pchars !=
                null ? new String(pchars) : null;
    }

    public String getDomain() {
        String d = domainField.getText();
        if (d !=
                null) {
            d = d.trim();
        }
        return d;
    }

    /**
     * Shows the dialog on a fresh Frame.
     */
    public static void main(String[] args) {
        LoginDialog d = new LoginDialog(new Frame());
        d.setVisible(true);
    }
}
