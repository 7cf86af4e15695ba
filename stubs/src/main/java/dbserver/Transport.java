// Stands in for the sample-database server's network side: the SSL RMI registry with its "lookup".
package dbserver;

import bd.net.DomainInterface;
import bd.net.LookupServer;

import java.io.File;
import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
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
 * An SSL RMI registry on one port with a LookupServer bound as "lookup"; domains are exported on
 * the same port with the same socket factories and handed out by name (null for an unknown one).
 * The key store is the one the javax.net.ssl properties name.
 */
public final class Transport {
    private final SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
    private final SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
    private final Registry registry;
    private final Lookup lookup = new Lookup();
    private final List<Remote> exported = new ArrayList<Remote>();
    public final int port;

    public Transport(int port) throws RemoteException {
        this.port = port;
        registry = LocateRegistry.createRegistry(port, csf, ssf);
        registry.rebind("lookup", (LookupServer) UnicastRemoteObject.exportObject(lookup, port, csf, ssf));
    }

    /** Exports the domain and answers it under the name. */
    public DomainInterface addDomain(String name, DomainInterface domain) throws RemoteException {
        DomainInterface stub = (DomainInterface) UnicastRemoteObject.exportObject(domain, port, csf, ssf);
        exported.add(domain);
        lookup.put(name, stub);
        return stub;
    }

    /** Takes a domain off the wire, so stubs handed out earlier go stale. */
    public void unexport(DomainInterface domain) throws NoSuchObjectException {
        UnicastRemoteObject.unexportObject(domain, true);
        exported.removeIf(r -> r == domain);
    }

    public void close() throws NoSuchObjectException {
        for (Remote r : new ArrayList<Remote>(exported)) {
            UnicastRemoteObject.unexportObject(r, true);
        }
        UnicastRemoteObject.unexportObject(lookup, true);
        UnicastRemoteObject.unexportObject(registry, true);
    }

    /**
     * Makes a key store with the JDK's keytool holding a new key pair for the host (password
     * changeit) and puts its certificate into the trust store, which keytool makes when missing.
     */
    public static void makeKeyStore(File store, String host, File trustStore) throws IOException, InterruptedException {
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + host,
                "-validity", "3650", "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit");
        if (trustStore.equals(store)) {
            return;
        }
        File cert = new File(store.getPath() + ".cer");
        keytool("-exportcert", "-alias", "server", "-keystore", store.getPath(), "-storepass", "changeit",
                "-file", cert.getPath());
        if (trustStore.getParentFile() != null) {
            trustStore.getParentFile().mkdirs();
        }
        keytool("-delete", "-alias", "dbserver", "-keystore", trustStore.getPath(), "-storepass", "changeit");
        keytool("-importcert", "-noprompt", "-alias", "dbserver", "-file", cert.getPath(),
                "-keystore", trustStore.getPath(), "-storepass", "changeit");
        cert.delete();
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        for (String a : args) {
            command.add(a);
        }
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // Deleting an alias the trust store does not hold yet is allowed to fail.
        if (p.waitFor() != 0 && !"-delete".equals(args[0])) {
            throw new IOException("keytool " + args[0] + " failed: " + out);
        }
    }

    private static class Lookup implements LookupServer {
        private final Map<String, DomainInterface> domains = new HashMap<String, DomainInterface>();

        public synchronized DomainInterface getDomain(String domainName) {
            return domains.get(domainName);
        }

        /** Clients may not bind domains; the server does through put. */
        public void setDomain(String domainName, DomainInterface domain) throws RemoteException {
            throw new RemoteException("Domains are set by the server");
        }

        synchronized void put(String domainName, DomainInterface domain) {
            domains.put(domainName, domain);
        }
    }
}
