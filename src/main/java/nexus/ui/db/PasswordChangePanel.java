/*
 * Lays out three labeled password fields (current, new, retyped) and Submit and Clear buttons in
 * one vertical box. Submit checks that each field has non-blank text and that the new and retyped
 * entries match exactly, showing a message and stopping at the first failed check. Once all checks
 * pass, it asks the login manager for the user, sends the old and new passwords through that
 * user's domain session, and clears the fields. It then hides the enclosing dialog, if there is
 * one, and reports success.
 */
package nexus.ui.db;

import app.client.DomainSession;
import app.client.LoginManager;
import bd.net.User;
import app.ui.ApplicationUi;
import app.util.AppException;
import app.util.UserInputException;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * UI for users to change their password.
 */
public class PasswordChangePanel extends JPanel {
  /** New password. */
  private JPasswordField newPassword;

  /** Current password. */
  private JPasswordField currentPassword;

  /** Retype new password. */
  private JPasswordField retypedPassword;

  // -----------------------------------------------------------------------------------------------------------------
  /**
   * Default constructor for the password change panel.
   */
  public PasswordChangePanel() {
    buildUi();
  }

  /**
   * Build UI.
   */
  private void buildUi() {
    // Each label and field gets the same 120 by 25 preferred size so the three rows line up in
    // columns, with small struts spacing the rows.
    Box container = Box.createVerticalBox();
    container.add(Box.createVerticalStrut(10));

    { // Old password
      Box childContainer = Box.createHorizontalBox();

      currentPassword = new JPasswordField();
      currentPassword.setPreferredSize(new Dimension(120, 25));

      {
        JLabel label = new JLabel("Current Password");
        label.setPreferredSize(new Dimension(120, 25));
        childContainer.add(label);
      }

      childContainer.add(Box.createHorizontalStrut(5));
      childContainer.add(currentPassword);

      container.add(childContainer);
    }

    container.add(Box.createVerticalStrut(5));

    { // New password
      Box childContainer = Box.createHorizontalBox();

      newPassword = new JPasswordField();
      newPassword.setPreferredSize(new Dimension(120, 25));

      {
        JLabel label = new JLabel("New Password");
        label.setPreferredSize(new Dimension(120, 25));
        childContainer.add(label);
      }

      childContainer.add(Box.createHorizontalStrut(5));
      childContainer.add(newPassword);

      container.add(childContainer);
    }

    container.add(Box.createVerticalStrut(5));

    { // Retyped password
      Box childContainer = Box.createHorizontalBox();

      retypedPassword = new JPasswordField();
      retypedPassword.setPreferredSize(new Dimension(120, 25));

      {
        JLabel label = new JLabel("Retype new Password");
        label.setPreferredSize(new Dimension(120, 25));
        childContainer.add(label);
      }

      childContainer.add(Box.createHorizontalStrut(5));
      childContainer.add(retypedPassword);

      container.add(childContainer);
    }

    container.add(Box.createVerticalStrut(5));

    { // Submit button panel
      Box childContainer = Box.createHorizontalBox();

      {
        // The action runs on the Swing event thread, so the remote password change below blocks
        // the UI until it returns.
        JButton submit = new JButton(new AbstractAction("Submit") {
          @Override
          public void actionPerformed(ActionEvent e) {
            submitPassword();
          }
        });

        submit.setPreferredSize(new Dimension(80, 25));
        childContainer.add(submit);
      }

      {
        JButton clear = new JButton(new AbstractAction("Clear") {
          @Override
          public void actionPerformed(ActionEvent e) {
            clearFields();
          }
        });

        clear.setPreferredSize(new Dimension(80, 25));
        childContainer.add(clear);
      }

      container.add(childContainer);
    }

    add(container);
  }

  /**
   * Clear fields on the panel.
   */
  private void clearFields() {
    // Setting null text leaves each field empty.
    currentPassword.setText(null);
    newPassword.setText(null);
    retypedPassword.setText(null);
  }

  /**
   * Submit the new password.
   */
  private void submitPassword() {
    // Each field's char array is turned into a String here, so the validation and the remote call
    // work on strings.
    String oldPasswdStr = new String(currentPassword.getPassword());
    String newPasswdStr = new String(newPassword.getPassword());
    String retypedPasswdStr = new String(retypedPassword.getPassword());

    // The blank checks trim the text, so a password of only spaces counts as missing, but the
    // untrimmed text is what gets compared and sent.
    if ((oldPasswdStr == null) || "".equals(oldPasswdStr.trim())) {
      ApplicationUi.getInstance().showMessage("Current password has not been specified.");
    } else if ((newPasswdStr == null) || "".equals(newPasswdStr.trim())) {
      ApplicationUi.getInstance().showMessage("New password has not been specified.");
    } else if ((retypedPasswdStr == null) || "".equals(retypedPasswdStr.trim())) {
      ApplicationUi.getInstance().showMessage("New password has not been retyped.");
    } else if (!newPasswdStr.equals(retypedPasswdStr)) {
      ApplicationUi.getInstance().showMessage("New password has not been retyped correctly.");
    } else {
      User user = LoginManager.loginFromMainFrame();

      try {
        DomainSession.forUser(user).changePassword(oldPasswdStr, newPasswdStr);
        // The fields are cleared only after the call returns; if it throws, the entered text stays
        // in place.
        clearFields();

        Container topAncestor = getTopLevelAncestor();

        // The panel is hidden rather than disposed, and only when its top-level container is a
        // Dialog; inside any other window it stays visible.
        if (topAncestor instanceof Dialog) {
          ((Dialog)topAncestor).setVisible(false);
        }

        ApplicationUi.getInstance().showMessage("Password changed successfully.");
      } catch (RemoteException re) {
        throw new AppException(re, "Failed to change password.");
      } catch (UserInputException uie) {
        throw new AppException(uie, "Failed to change password.");
      }
    }
  }
}
