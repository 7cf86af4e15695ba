/*
 * Keeps the single logged-in user in static state and drives login, logout and idle timeout for
 * the client. login and loginAlternate set the mode flag and call authenticate. authenticate loads
 * ClientSettings, may show a dialog and checks credentials through DomainSession. It then handles
 * terms of service and maintenance messages and starts an InactivityMonitor whose action calls
 * logout. Registered ChangeListeners are told after each successful login and each logout, and
 * because all state is static there is one session per process.
 */
package app.client;

import app.client.ui.LoginDialog;
import bd.net.User;
import app.ui.ApplicationUi;
import app.ui.DialogUtils;
import app.util.UserInputException;
import app.util.AppException;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Manages user login and maintains a reference to the logged in user
 */
public class LoginManager {

    private static User loggedInUser;
    private static ClientSettings settings;

    /**
     * If true, authenticate using the alternate (admin) login.
     */
    private static boolean alternateLogin;

    /**
     * Insertion-ordered set, so listeners are notified in registration order and adding the same
     * listener twice has no effect.
     */
    private static Set<ChangeListener> listeners =
        new LinkedHashSet<ChangeListener>();

    public static void addChangeListener(ChangeListener x) {
        listeners.add(x);
    }

    public static void removeChangeListener(ChangeListener x) {
        listeners.remove(x);
    }

    public static User getCurrentUser() {
        return loggedInUser;
    }

    public static boolean isLoggedIn() {
        return loggedInUser != null;
    }

    /**
     * The event source is the class itself because all state is static; listeners query
     * getCurrentUser or isLoggedIn for the new state.
     */
    private static void fireStateChanged() {
        ChangeEvent event = new ChangeEvent(LoginManager.class);
        for (ChangeListener l : listeners) {
            l.stateChanged(event);
        }
    }

    /**
     * Clears the user, settings and mode before shutting down DomainSession, then notifies
     * listeners even if nobody was logged in.
     */
    public static void logout() {
        loggedInUser = null;
        settings = null;
        alternateLogin = false;
        if (idleTimer != null) {
            idleTimer.stopInactivity();
        }
        DomainSession.shutdown();

        fireStateChanged();
    }

    /**
     * Uses the main window as the dialog parent when the application UI exists. Otherwise parent
     * is null and the stored credentials are tried without a dialog.
     */
    public static User loginFromMainFrame() {
        JFrame parent = null;
        if (ApplicationUi.getInstance() != null)
            parent = ApplicationUi.getInstance().getFrame();
        return login(parent);
    }

    public static User loginAlternate(Frame parent) {
        alternateLogin = true;
        return authenticate(parent);
    }

    public static User login(Frame parent) {
        alternateLogin = false;
        return authenticate(parent);
    }

    /**
     * Authenticates the user.
     *
     * @param parent
     *            if null, check credentials from settings. If not null, show
     *            login dialog seeded with settings values
     * @return the logged in user, or null if the login was not completed
     */
    private static User authenticate(Frame parent) {

        // An existing session short-circuits, so no dialog is shown and no credential check runs.
        if (loggedInUser != null) {
            return loggedInUser;
        }

        settings = new ClientSettings();
        try {
            settings.load();
        } catch (IOException e1) {
            throw new AppException(e1);
        }
        // With a null parent these stored values, including the password, are used directly.
        String username = settings.getUsername();
        String domain = settings.getDomain();
        String password = settings.getPassword();

        if (parent != null) {
            LoginDialog loginDialog = new LoginDialog(parent, username, domain);
            loginDialog.setVisible(true);

            if (loginDialog.isConfirmed()) {
                return null;
            }
            username = loginDialog.getUsername();
            password = loginDialog.getPassword();
            domain = loginDialog.getDomain();
        }

        User newUser = new User(username, password, domain);
        try {
            // checkLogin asks for the admin check when alternateLogin is set and for the normal
            // login otherwise. Remote failures become AppException.
            if (checkLogin(newUser)) {

                String terms = fetchTerms(newUser);
                // Terms are shown only when the server returns some. Option index 0 is Accept, and
                // any other result aborts with no user set. Acceptance is recorded only in this
                // case.
                if (terms != null) {
                    int userChoice = DialogUtils.showOptionDialog(
                            "",
                            terms,
                            "Terms And Conditions",
                            new String[] { "Accept", "Decline" });
                    if (userChoice != 0) // User selected Decline
                        return null;
                    recordLogin(newUser);
                }

                // The user is stored before fetchMessage runs, because that call reads
                // loggedInUser rather than taking the user as an argument.
                loggedInUser = newUser;
                settings.setUsername(username);
                settings.setDomain(domain);

                AbstractAction timedOutAction = new AbstractAction() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        System.out.println("login timed-out!");
                        logout();
                    }
                };
                // The action passed here logs the user out when the monitor triggers it; the unit
                // of 15 is defined by InactivityMonitor.
                int loginTimeout = 15;
                idleTimer = new InactivityMonitor(timedOutAction, loginTimeout);
                idleTimer.startInactivity();

                String maintenanceMessage = fetchMessage();
                if (maintenanceMessage != null
                        && !"".equals(maintenanceMessage.trim())) {
                    DialogUtils.showTextDialog(parent, "Message",
                            maintenanceMessage, "Information");
                }

                // Settings are saved only after a dialog login, so a silent login from stored
                // values never rewrites the file.
                if (parent != null) {
                    try {
                        settings.save();
                    } catch (IOException e) {
                        throw new AppException(e);
                    }
                }

                fireStateChanged();
            } else {
                JOptionPane
                        .showMessageDialog(
                                parent,
                                "Failed to login. Username and password are invalid for the supplied domain");
            }
        } catch (UserInputException e) {
            JOptionPane.showMessageDialog(parent, e.getMessage());
        }

        // After a failed check or an input error, loggedInUser stays null, so null is returned
        // once the message has been shown.
        return loggedInUser;
    }

    private static boolean checkLogin(User user) throws UserInputException {
        try {
            return alternateLogin ? DomainSession.forUser(user)
                    .isAdminAuthenticated() : DomainSession.forUser(user).
                    login();
        } catch (RemoteException re) {
            throw new AppException(re);
        }
    }

    private static String fetchMessage() throws UserInputException {
        try {
            return DomainSession.forUser(loggedInUser).
                    getMaintenanceMessage();
        } catch (RemoteException e) {
            throw new AppException(e);
        }
    }

    private static String fetchTerms(User user) throws UserInputException {
        try {
            return DomainSession.forUser(user).showTermsOfService();
        } catch (RemoteException e) {
            throw new AppException(e);
        }
    }

    private static void recordLogin(User user) throws UserInputException {
        try {
            DomainSession.forUser(user).acceptTermsOfService();
        } catch (RemoteException e) {
            throw new AppException(e);
        }
    }

    private static InactivityMonitor idleTimer;

    /**
     * Before the first successful login there is no monitor, and the call only prints a warning.
     */
    public static void setIdleTimerActive(boolean timerState) {

        if (idleTimer != null) {
            if (!timerState) {
                idleTimer.stopInactivity();
            } else {
                idleTimer.startInactivity();
            }
        } else {
            System.err.println("idleListener is null");
        }

    }
}
