/*
 * Builds a dynamic proxy for a remote interface whose calls go to an object fetched over RMI on
 * SSL sockets. Every call through the proxy enters invoke, which fetches the domain object lazily
 * through the registry's lookup server and caches it between calls. The static block sets the
 * JVM-wide SSL trust store before the socket factory is created.
 */
package app.client;

import bd.net.AuthenticationException;
import bd.net.DomainInterface;
import bd.net.LookupServer;
import app.util.AppException;
import app.util.CollectionUtils;
import app.util.MapUtils;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.rmi.AccessException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.rmi.ssl.SslRMIClientSocketFactory;

/**
 * Proxy for {@link DomainInterface}. Obtains a connection to the domain from
 * the remote registry and retries an invocation once, with a fresh lookup,
 * if it failed with a {@link RemoteException}.
 */
public class RemoteDomainProxy implements InvocationHandler {

  private static final SslRMIClientSocketFactory socketFactory;

  static {
    // These system properties apply to every SSL connection in the process, not only to this
    // proxy.
    System.setProperty("javax.net.ssl.trustStore", "netfiles/certs");
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    socketFactory = new SslRMIClientSocketFactory() {
      @Override public Socket createSocket(String host, int port) throws
          IOException {
        // Logs each socket creation to standard output before delegating.
        System.out.println("creating socket to host : " + host + " on port " +
            port);
        return super.createSocket(host, port);
      }
    };
  }

  private String host;
  private int port;
  private String domain;
  private Object cachedDomain;

  public static Object createProxy(Class type, String domain,
                                   String host, int port) {
    return Proxy.newProxyInstance(
        type.getClassLoader(),
        new Class[]{type},
        new RemoteDomainProxy(domain, host, port));
  }

  private RemoteDomainProxy(String domain, String host, int port) {
    this.domain = domain;
    this.host = host;
    this.port = port;
  }

  /**
   * The method is synchronized, so calls through one proxy use cachedDomain one at a time and
   * never race on the lookup.
   */
  @Override public synchronized Object invoke(Object proxy, Method method,
                                              Object[] args) throws Throwable {
    if (cachedDomain == null) {
      cachedDomain = lookupDomain();
    }

    try {
      return method.invoke(cachedDomain, args);
    }
    catch (InvocationTargetException e) {
      // The reflective wrapper is removed so that callers see the remote method's own exception.
      Throwable cause = e.getCause();
      if (cause instanceof RemoteException) {
        // could be because we have an invalid object, check it
        cachedDomain = null;
        try {
          // If this lookup throws, its exception propagates and cachedDomain stays null, so the
          // next call looks up again.
          cachedDomain = lookupDomain();
          return method.invoke(cachedDomain, args);
        }
        catch (InvocationTargetException ite) {
          // error accessing, oh well
          Logger.getLogger(getClass().getName()).log(Level.INFO,
              "Proxy issue", ite.getCause());
        }
      }

      // problem invoking the method. throw the original exception
      throw cause;
    }
  }

  private Object lookupDomain() throws RemoteException {
    try {
      // Connections to the registry also go through the logging SSL socket factory.
      Registry registry = LocateRegistry.getRegistry(host, port, socketFactory);
      LookupServer lookupServer;
      try {
        lookupServer = (LookupServer) registry.lookup("lookup");
      } catch (RemoteException ex) {
        // A failure to reach the lookup binding becomes an AppException with a user-facing message
        // instead of a RemoteException.
        throw new AppException(ex, "Cannot connect to port " + port + " and/or 1098.." +
                "\nPlease, check your network firewall settings first." +
                "\nContact support@vendor.example if problem persists");
      }
      DomainInterface domainInterface = lookupServer.getDomain(domain);

      // An unknown domain name comes back as null and is reported as a RemoteException.
      if (domainInterface == null) {
        throw new RemoteException("Invalid domain [" + domain + "].\nPlease check and re-enter a valid domain");
      }

      return domainInterface;
    }
    catch (NotBoundException ex) {
      Logger.getLogger(DomainSession.class.getName()).log(Level.SEVERE, null,
          ex);
      throw new RemoteException(ex.getMessage(), ex);
    }
    catch (AccessException ex) {
      // AccessException extends RemoteException, so one thrown by registry.lookup is already
      // handled by the inner catch; this handler sees only those from later calls.
      Logger.getLogger(DomainSession.class.getName()).log(Level.SEVERE, null,
          ex);
      throw new RemoteException(ex.getMessage(), ex);
    }
  }

  // for testing purposes
  public static void main(String[] args) {
    // Authenticates ten times, 30 seconds apart, printing good or the failure's stack trace for
    // each attempt.
    DomainInterface di = (DomainInterface) createProxy(
        DomainInterface.class, "crazytraindomain", "localhost", 5991);

    LinkedHashMap map =
        MapUtils.zipLists(CollectionUtils.listOfArray("user", "password",
                "domain"),
            CollectionUtils.listOfArray("testuser", "<password>", "crazytraindomain"));
    for (int i = 0; i < 10; i++) {
      try {
        di.authenticate(map);
        System.err.println("good");
      }
      catch (RemoteException ex) {
        System.err.println("\n\nbad");
        ex.printStackTrace();
        System.err.println("end of bad\n\n");
      }
      catch (AuthenticationException ex) {
        ex.printStackTrace();
      }
      try {
        Thread.sleep(30000);
      }
      catch (InterruptedException ex) {
        System.err.println("interrupted");
      }
    }
  }
}
