package app.client;

import bd.net.DomainInterface;
import bd.net.LookupServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

/**
 * A small stand-in for the database server: an SSL RMI registry on localhost with a LookupServer
 * bound as "lookup", whose domains are exported dynamic proxies answering through a handler.
 */
public final class TestDomainServer {
    private static final File SETTINGS_DIR = new File("testnetfiles");
    private static File keyStore;

    private final Registry registry;
    public final int port;
    private final LookupImpl lookup = new LookupImpl();
    private final List<java.rmi.Remote> exported = new ArrayList<java.rmi.Remote>();
    private final SslRMIClientSocketFactory csf;
    private final SslRMIServerSocketFactory ssf;

    /**
     * RemoteDomainProxy points the trust store at netfiles/certs when it loads. The test key store
     * replaces that before the first SSL socket is made, for both ends of the connection.
     */
    private static synchronized void initSsl() throws Exception {
        if (keyStore != null) {
            return;
        }
        Class.forName(RemoteDomainProxy.class.getName(), true, TestDomainServer.class.getClassLoader());
        File dir = Files.createTempDirectory("certs").toFile();
        dir.deleteOnExit();
        File store = new File(dir, "certs");
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-validity", "2",
                "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        if (p.waitFor() != 0 || !store.exists()) {
            throw new IOException("keytool failed: " + new String(p.getInputStream().readAllBytes()));
        }
        store.deleteOnExit();
        System.setProperty("javax.net.ssl.keyStore", store.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("java.rmi.server.hostname", "localhost");
        keyStore = store;
    }

    private static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    public TestDomainServer() throws Exception {
        initSsl();
        csf = new SslRMIClientSocketFactory();
        ssf = new SslRMIServerSocketFactory();
        port = freePort();
        registry = LocateRegistry.createRegistry(port, csf, ssf);
        registry.rebind("lookup", (LookupServer) UnicastRemoteObject.exportObject(lookup, 0, csf, ssf));
    }

    /** Exports a domain whose every call goes to the handler, and names it. */
    public DomainInterface addDomain(String name, InvocationHandler handler) throws RemoteException {
        DomainInterface impl = (DomainInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { DomainInterface.class }, handler);
        exported.add(impl);
        DomainInterface stub = (DomainInterface) UnicastRemoteObject.exportObject(impl, 0, csf, ssf);
        lookup.setDomain(name, stub);
        return impl;
    }

    /** Takes a domain off the wire, so stubs handed out earlier go stale. */
    void unexport(DomainInterface impl) throws NoSuchObjectException {
        UnicastRemoteObject.unexportObject(impl, true);
        exported.removeIf(r -> r == impl);
    }

    /**
     * Points the client's settings file (read in test mode from testnetfiles) at this server; with
     * useFile the sample files move by plain copy.
     */
    public void writeClientSettings(boolean useFile) throws IOException {
        ClientSettings.enableTestMode();
        SETTINGS_DIR.mkdirs();
        Files.write(new File(SETTINGS_DIR, "ClientSettings.txt").toPath(), ("host=localhost\nport=" + port + "\n"
                + (useFile ? "usefile=true\n" : "")).getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Ends the client's session, closes the server and removes the settings file. */
    public void stop() throws NoSuchObjectException {
        DomainSession.shutdown();
        close();
        new File(SETTINGS_DIR, "ClientSettings.txt").delete();
        SETTINGS_DIR.delete();
    }

    public void close() throws NoSuchObjectException {
        for (java.rmi.Remote r : new ArrayList<java.rmi.Remote>(exported)) {
            UnicastRemoteObject.unexportObject(r, true);
        }
        UnicastRemoteObject.unexportObject(lookup, true);
        UnicastRemoteObject.unexportObject(registry, true);
    }

    private static class LookupImpl implements LookupServer {
        private final Map<String, DomainInterface> domains = new HashMap<String, DomainInterface>();

        public synchronized DomainInterface getDomain(String domainName) {
            return domains.get(domainName);
        }

        public synchronized void setDomain(String domainName, DomainInterface domain) {
            domains.put(domainName, domain);
        }
    }
}
