/*
 * Checks ClientSettings loading and saving against testnetfiles/ClientSettings.txt, which test
 * mode makes it use. Each test writes the file itself. The file and folder are deleted afterwards,
 * so a missing file can also be tested.
 */
package app.client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The client's settings file says which server to talk to and how bulk files move.
 */
public class ClientSettingsTest {
    private final File dir = new File("testnetfiles");
    private final File file = new File(dir, "ClientSettings.txt");

    @Before
    public void testMode() {
        // Called before any ClientSettings is built, so load and save use the test folder.
        ClientSettings.enableTestMode();
        dir.mkdirs();
    }

    @After
    public void cleanUp() {
        file.delete();
        // The folder is deleted only once it is empty, which is why the file goes first.
        dir.delete();
    }

    private void write(String text) throws IOException {
        // ISO-8859-1 is the encoding Properties uses for byte streams, matching how the saved file
        // is read back below.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void settingsAreReadWithTheDefaultPortForAnUnreadableOne() throws Exception {
        write("host=localhost\nport=five\nusefile=TRUE\nusername=ann\ndomain=lab\npassword=pw\n");

        ClientSettings settings = new ClientSettings();
        settings.load();

        assertEquals("localhost", settings.getHost());
        // "five" does not parse, so the port falls back to 5991; usefile accepts TRUE in capitals.
        assertEquals(5991, settings.getPort());
        assertTrue(settings.isUseFile());
        assertEquals("ann", settings.getUsername());
        assertEquals("lab", settings.getDomain());
        assertEquals("pw", settings.getPassword());
    }

    @Test
    public void withoutAFileNothingIsSet() throws Exception {
        ClientSettings settings = new ClientSettings();
        settings.load();

        // With no file, nothing is filled in: host is null, port is 0 and usefile is false.
        assertNull(settings.getHost());
        assertEquals(0, settings.getPort());
        assertFalse(settings.isUseFile());
    }

    @Test
    public void savingKeepsTheServerAndLoginNameButNotThePassword() throws Exception {
        write("host=localhost\nport=6001\nusername=ann\ndomain=lab\npassword=pw\n");
        ClientSettings settings = new ClientSettings();
        settings.load();
        settings.setUsername("bob");

        // save writes back host, port, the changed username and domain. The password is left out,
        // and usefile, absent from the loaded file, is not written either.
        settings.save();

        Properties saved = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            saved.load(in);
        } finally {
            in.close();
        }
        assertEquals("localhost", saved.getProperty("host"));
        assertEquals("6001", saved.getProperty("port"));
        assertEquals("bob", saved.getProperty("username"));
        assertEquals("lab", saved.getProperty("domain"));
        assertNull(saved.getProperty("password"));
        assertNull(saved.getProperty("usefile"));
    }
}
