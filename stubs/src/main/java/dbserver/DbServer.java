// Stands in for the sample-database server program that the database clients and admin tool reach.
package dbserver;

import app.client.ClientSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Starts the server in the working folder the clients use: the registry listens on the port of
 * netfiles/ClientSettings.txt for the host named there (made for localhost:5991 with usefile=true
 * when missing), and the server's
 * certificate goes into the clients' trust store netfiles/certs. State is kept in the data folder
 * (the argument, dbserver-data by default): server.properties (domains, mail and demo settings),
 * the key store, and one folder per domain.
 */
public final class DbServer {
    private static final String DEFAULT_SETTINGS = "# Domains the server holds, separated by commas.\n"
            + "domains=nexus\n"
            + "# Mail goes through this SMTP host; without one it is written to the server's log.\n"
            + "#mail.smtp.host=smtp.example.org\n#mail.smtp.port=25\n#mail.from=nexusdb@example.org\n#mail.user=\n#mail.password=\n"
            + "# Text a user asking for the demo account is shown.\n#demo.info=\n";

    private DbServer() {
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "dbserver-data");
        data.mkdirs();
        File settingsFile = new File(data, "server.properties");
        if (!settingsFile.exists()) {
            Files.write(settingsFile.toPath(), DEFAULT_SETTINGS.getBytes(StandardCharsets.ISO_8859_1));
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(settingsFile)) {
            settings.load(in);
        }
        File clientFile = new File("netfiles", "ClientSettings.txt");
        if (!clientFile.exists()) {
            clientFile.getParentFile().mkdirs();
            Files.write(clientFile.toPath(), "host=localhost\nport=5991\nusefile=true\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        if (settings.getProperty("mail.smtp.port") != null) {
            System.setProperty("mail.smtp.port", settings.getProperty("mail.smtp.port"));
        }
        ClientSettings client = new ClientSettings();
        client.load();
        String host = client.getHost();
        int port = client.getPort();

        File keyStore = new File(data, "keystore");
        if (!keyStore.exists()) {
            Transport.makeKeyStore(keyStore, host, new File("netfiles", "certs"));
        }
        System.setProperty("javax.net.ssl.keyStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        System.setProperty("java.rmi.server.hostname", host);

        Transport transport = new Transport(port);
        final List<Domain> domains = new ArrayList<Domain>();
        for (String name : settings.getProperty("domains", "nexus").split(",")) {
            if (!name.trim().isEmpty()) {
                Domain domain = new Domain(name.trim(), new File(data, name.trim()), settings);
                transport.addDomain(domain.name, domain);
                domains.add(domain);
            }
        }
        ScheduledExecutorService uploads = Executors.newSingleThreadScheduledExecutor();
        uploads.scheduleWithFixedDelay(() -> {
            for (Domain d : domains) {
                synchronized (d) {
                    try {
                        d.projects().completeUploads();
                    } catch (Exception e) {
                        Domain.LOG.warning("Domain " + d.name + ": " + e.getMessage());
                    }
                }
            }
        }, 3, 3, TimeUnit.SECONDS);
        Domain.LOG.info("Database server on " + host + ":" + port + " with domains " + settings.getProperty("domains", "nexus")
                + ", data in " + data.getAbsolutePath());
    }
}
