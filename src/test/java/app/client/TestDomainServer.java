/*
 * Runs the database server's Transport on a free local port behind SSL and exports each domain as
 * a dynamic proxy that forwards every call to an InvocationHandler. SSL set-up runs once per JVM
 * and must come before the first socket. A test constructs the server, adds domains and can write
 * the client settings that point the client at it. stop ends the client's session before closing,
 * while close only shuts the transport.
 */
package app.client;

import bd.net.DomainInterface;
import dbserver.Transport;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

/**
 * The database server's transport (an SSL RMI registry on localhost with a LookupServer bound as
 * "lookup") whose domains are exported dynamic proxies answering through a handler.
 */
public final class TestDomainServer {
    /**
     * Directory, relative to the working directory, that the client reads its settings from in
     * test mode.
     */
    private static final File SETTINGS_DIR = new File("testnetfiles");
    /**
     * Non-null once the SSL system properties are set; later servers in the same JVM reuse them.
     */
    private static File keyStore;

    private final Transport transport;
    public final int port;

    /**
     * RemoteDomainProxy points the trust store at netfiles/certs when it loads. The test key store
     * replaces that before the first SSL socket is made, for both ends of the connection.
     */
    private static synchronized void initSsl() throws Exception {
        if (keyStore != null) {
            return;
        }
        // Loading and initialising RemoteDomainProxy first runs its static set-up of the trust
        // store, so the properties set below replace that value rather than being replaced by it.
        Class.forName(RemoteDomainProxy.class.getName(), true, TestDomainServer.class.getClassLoader());
        File dir = Files.createTempDirectory("certs").toFile();
        dir.deleteOnExit();
        File store = new File(dir, "certs");
        // One store serves as both key store and trust store, so the client in the same JVM trusts
        // the certificate the server presents for localhost.
        Transport.makeKeyStore(store, "localhost", store);
        store.deleteOnExit();
        System.setProperty("javax.net.ssl.keyStore", store.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Exported stubs carry this host name, so clients connect back to localhost.
        System.setProperty("java.rmi.server.hostname", "localhost");
        keyStore = store;
    }

    private static int freePort() throws IOException {
        // Binding to port 0 lets the system pick a free port; the socket is closed so Transport
        // can bind that port itself.
        ServerSocket s = new ServerSocket(0);
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    public TestDomainServer() throws Exception {
        initSsl();
        transport = new Transport(freePort());
        port = transport.port;
    }

    /** Exports a domain whose every call goes to the handler, and names it. */
    public DomainInterface addDomain(String name, InvocationHandler handler) throws RemoteException {
        // Every DomainInterface method on the proxy goes to the handler, which lets a test answer
        // remote calls with plain Java code.
        DomainInterface impl = (DomainInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { DomainInterface.class }, handler);
        transport.addDomain(name, impl);
        return impl;
    }

    /** Takes a domain off the wire, so stubs handed out earlier go stale. */
    void unexport(DomainInterface impl) throws NoSuchObjectException {
        transport.unexport(impl);
    }

    /**
     * Points the client's settings file (read in test mode from testnetfiles) at this server; with
     * useFile the sample files move by plain copy.
     */
    public void writeClientSettings(boolean useFile) throws IOException {
        // Test mode has to be on before the client reads settings, so that it reads them from this
        // directory.
        ClientSettings.enableTestMode();
        SETTINGS_DIR.mkdirs();
        // The settings give host and port, and add usefile=true only when asked.
        Files.write(new File(SETTINGS_DIR, "ClientSettings.txt").toPath(), ("host=localhost\nport=" + port + "\n"
                + (useFile ? "usefile=true\n" : "")).getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Ends the client's session, closes the server and removes the settings file. */
    public void stop() throws NoSuchObjectException {
        // The session is ended first, so its bye can still reach the server before the transport
        // closes.
        DomainSession.shutdown();
        close();
        new File(SETTINGS_DIR, "ClientSettings.txt").delete();
        SETTINGS_DIR.delete();
    }

    public void close() throws NoSuchObjectException {
        // Leaves the settings file in place; used when a test needs the server gone in the middle
        // of the test.
        transport.close();
    }
}
