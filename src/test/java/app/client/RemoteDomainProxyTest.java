/*
 * Tests RemoteDomainProxy.createProxy, which returns a DomainInterface whose calls travel over a
 * TestDomainServer's SSL registry to the domain of the given name. Handlers made by
 * checkingPassword answer only authenticate and count its calls, so each test can tell how often
 * each exported domain was reached. A server is created before each test and closed after it.
 */
package app.client;

import bd.net.DomainInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RemoteDomainProxyTest {
    private TestDomainServer server;

    @Before
    public void start() throws Exception {
        server = new TestDomainServer();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    /** Accepts one user with one password; counts the calls it answers. */
    private static InvocationHandler checkingPassword(final String user, final String password, final AtomicInteger calls) {
        return new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                // The querier is the first argument; only user and password are compared, and the
                // domain entry is ignored.
                if (method.getName().equals("authenticate")) {
                    calls.incrementAndGet();
                    Map<?, ?> querier = (Map<?, ?>) args[0];
                    return user.equals(querier.get(DomainInterface.USER)) && password.equals(querier.get(DomainInterface.PASSWORD));
                }
                throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    /**
     * Builds the querier map that domain handlers read: user, password and the lab domain.
     */
    private static Map<String, String> querier(String user, String password) {
        Map<String, String> m = new HashMap<String, String>();
        m.put(DomainInterface.USER, user);
        m.put(DomainInterface.PASSWORD, password);
        m.put(DomainInterface.DOMAIN, "lab");
        return m;
    }

    /**
     * Both a true and a false result cross the wire, and the count of 2 shows that each call
     * reached the handler exactly once.
     */
    @Test
    public void callsReachTheNamedDomainThroughTheSslRegistry() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        server.addDomain("lab", checkingPassword("ann", "s3cret", calls));
        DomainInterface di = (DomainInterface) RemoteDomainProxy.createProxy(DomainInterface.class, "lab", "localhost", server.port);

        assertTrue(di.authenticate(querier("ann", "s3cret")));
        assertFalse(di.authenticate(querier("ann", "wrong")));
        assertEquals(2, calls.get());
    }

    /**
     * With no domain bound under the requested name, the proxy reports a RemoteException whose
     * message names that domain.
     */
    @Test
    public void anUnknownDomainIsReportedAsRemoteException() throws Exception {
        DomainInterface di = (DomainInterface) RemoteDomainProxy.createProxy(DomainInterface.class, "nowhere", "localhost", server.port);
        try {
            di.authenticate(querier("ann", "s3cret"));
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid domain [nowhere]"));
        }
    }

    /**
     * Once the old export is removed, the proxy's cached stub fails. The proxy then looks the
     * domain up again and retries the call once. So the new handler answers the second call, and
     * the old handler's count stays at 1.
     */
    @Test
    public void aStaleDomainIsLookedUpAgainAndTheCallRetriedOnce() throws Exception {
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        DomainInterface old = server.addDomain("lab", checkingPassword("ann", "s3cret", first));
        DomainInterface di = (DomainInterface) RemoteDomainProxy.createProxy(DomainInterface.class, "lab", "localhost", server.port);
        assertTrue(di.authenticate(querier("ann", "s3cret")));

        // the server restarts its domain: the cached stub now points at nothing
        server.unexport(old);
        server.addDomain("lab", checkingPassword("ann", "s3cret", second));

        assertTrue(di.authenticate(querier("ann", "s3cret")));
        assertEquals(1, first.get());
        assertEquals(1, second.get());
    }
}
