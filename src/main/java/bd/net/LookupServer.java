/*
 * Remote registry that returns or stores the DomainInterface for a domain name.
 */
package bd.net;

import java.rmi.Remote;
import java.rmi.RemoteException;

@SuppressWarnings({"RedundantThrows"})
public interface LookupServer extends Remote {
    public DomainInterface getDomain(String domainName) throws RemoteException;
    public void setDomain(String domainName, DomainInterface domain) throws RemoteException;
}
