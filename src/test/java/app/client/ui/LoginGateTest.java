package app.client.ui;

import app.client.LoginManager;
import app.client.TestDomainServer;
import bd.net.User;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The gate in front of the database tab, logging in with the stored credentials against a small
 * domain server on this machine.
 */
public class LoginGateTest {
    private TestDomainServer server;

    @Before
    public void start() throws Exception {
        server = new TestDomainServer();
        server.addDomain("lab", (proxy, method, args) -> {
            if (method.getName().equals("authenticate")) {
                return Boolean.TRUE;
            }
            if (method.getName().equals("showTOS") || method.getName().equals("getMaintenanceMessage")
                    || method.getName().equals("bye")) {
                return null;
            }
            throw new UnsupportedOperationException(method.getName());
        });
        server.writeClientSettings(false);
        Files.write(new File("testnetfiles/ClientSettings.txt").toPath(),
                "username=ann\npassword=pw\ndomain=lab\n".getBytes(StandardCharsets.ISO_8859_1),
                StandardOpenOption.APPEND);
    }

    @After
    public void stop() throws Exception {
        LoginManager.logout();
        server.stop();
    }

    @Test
    public void showsTheChildAfterLoginAndTheLoginCardAgainAfterLogout() {
        JLabel child = new JLabel("You are logged in");
        final List<User> changes = new ArrayList<User>();
        LoginGate gate = new LoginGate(child) {
            @Override
            protected void onUserChanged(User user) {
                changes.add(user);
            }
        };
        JPanel loginPanel = (JPanel) gate.getComponent(0);
        assertFalse(child.isVisible());

        ((JButton) loginPanel.getComponent(0)).doClick();
        assertEquals("ann", LoginManager.getCurrentUser().getUserName());
        assertEquals(1, changes.size());
        assertEquals("ann", changes.get(0).getUserName());
        assertTrue(child.isVisible());
        assertFalse(loginPanel.isVisible());

        // a logout made elsewhere shows the login card on the next paint
        LoginManager.logout();
        gate.paint(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics());
        assertEquals(2, changes.size());
        assertNull(changes.get(1));
        assertTrue(loginPanel.isVisible());
        assertFalse(child.isVisible());
    }
}
