/*
 * Builds a database menu whose first item is a login action and whose second item, Change
 * Password, is present only while LoginManager reports a login. createMenu must run first: it
 * stores the menu in a static field and registers this object as a login change listener.
 * stateChanged then adds or removes the second item by checking the menu's item count.
 */
package app.nexus.solo;

import app.client.LoginManager;
import bd.nexus.action.LoginAction;
import app.ui.DialogUtils;
import nexus.ui.db.PasswordChangePanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NexusDbMenu
implements ChangeListener {

    /**
     * Static, so a later createMenu call replaces the menu that every instance's stateChanged
     * edits.
     */
    private static JMenu dbMenu;
    private JFrame frame;

    public NexusDbMenu(JFrame frame) {
        this.frame = frame;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        if (LoginManager.isLoggedIn()) {
            // A count of 1 means only the login item is present, so the password item is added at
            // most once. A count of 2 means it is already there and can be removed at index 1.
            if (dbMenu.getItemCount() == 1) {
                dbMenu.add(new JMenuItem(changePasswordAction));
            }
        } else {
            if (dbMenu.getItemCount() == 2) {
                dbMenu.remove(1);
            }
        }
    }

    public JMenu createMenu() {
        dbMenu = new JMenu("Nexus DB");
        dbMenu.add(new JMenuItem(new LoginAction()));

        if (LoginManager.isLoggedIn()) {
            dbMenu.add(new JMenuItem(changePasswordAction));
        }
        LoginManager.addChangeListener(this);

        return dbMenu;

    }
    
    private void showChangePasswordDialog() {
        // The dialog is not set modal, so setVisible returns at once.
        JDialog dlg   = new JDialog(frame, "Change DB Passord");
        PasswordChangePanel panel = new PasswordChangePanel();
        dlg.add(panel, BorderLayout.CENTER);
        dlg.setSize(DialogUtils.getClampedDialogSize(.4f, .2f));
        DialogUtils.centerWindowOver(frame, dlg);
        dlg.setVisible(true);
    }

    /**
     * Field initialisers run during construction, so this action exists before createMenu or
     * stateChanged uses it.
     */
    private Action changePasswordAction =
        new AbstractAction("Change Password") {
            @Override
            public void actionPerformed(ActionEvent e) {
                showChangePasswordDialog();
            }
        };
}
