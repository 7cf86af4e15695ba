/*
 * Holds connection and login values that persist between sessions in a properties file, read by
 * load and written by save through BasePanel helpers. The file path is relative to the working
 * directory. Once enableTestMode has been called, the path gains a "test" prefix for every
 * instance.
 */
package app.client;

import app.io.BasePanel;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Encapsulates client settings tracked between sessions
 */
public class ClientSettings {
    /**
     * Static, so enabling it switches the file path for all instances for the rest of the process.
     */
    private static boolean testMode;

    /**
     * If true, the settings file is read from and written to a "test"-prefixed path
     */
    public static void enableTestMode() {
        testMode = true;
    }

    private String username;
    private String password;
    private String domain; // for login
    private String testProject;
    private String host;
    private int port;
    private boolean useFile;

    private File getFile() {
        String name = "netfiles/ClientSettings.txt";
        if (testMode)
            name = "test" + name;
        return new File(name);
    }

    public void load() throws IOException {
        File f = getFile();
        // With no file, the fields keep their defaults: null strings, port 0 and useFile false.
        if (!f.exists())
            return;

        Properties p = BasePanel.readProperties(f);

        host = p.getProperty("host", "localhost");
        String portString = p.getProperty("port", "5991");
        // A missing or non-numeric port, such as "abc", falls back to 5991.
        try {
            port = Integer.parseInt(portString);
        } catch (NumberFormatException e) {
            port = 5991;
        }

        username = p.getProperty("username");
        password = p.getProperty("password");
        domain = p.getProperty("domain");
        // Boolean.valueOf yields true only for "true" in any letter case, and an absent key gives
        // false.
        useFile = Boolean.valueOf(p.getProperty("usefile"));
        
        testProject = p.getProperty("test.project");
    }

    public void save() throws IOException {
        Properties p = new Properties();
        p.setProperty("host", host);
        p.setProperty("port", String.valueOf(port));
        p.setProperty("username", username);
        p.setProperty("domain", domain);
        // The flag is written only when true. Password and test.project are never saved, so they
        // can only come from a file edited by hand.
        if (useFile)
            p.setProperty("usefile", Boolean.toString(useFile));
        
        BasePanel.writeProperties(p, getFile());
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getTestProject() {
        return testProject;
    }

    public boolean isUseFile() {
        return useFile;
    }
}
