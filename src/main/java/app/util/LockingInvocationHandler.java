package app.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Creates dynamic proxies which reflectively lock up the targeted object according
 * to the methods called on the proxy objects returned from this class' factory methods.
 */
public class LockingInvocationHandler implements InvocationHandler {

    private final java.lang.Object target;
    private final Class writeType, readType;
    private final Lock writeLock, readLock;

    /**
     * The returned proxy object has interfaces writeType, readType and the extra interfaces, where only methods on
     * writeType cause the object's write lock to be acquired, and only methods on readType cause the object's
     * read lock to be acquired. Methods declared on any other interface throw NoSuchMethodError.
     *
     * @param target the object the calls are forwarded to
     * @param rwLock the lock guarding the target object
     * @return the proxy object
     */
    public static java.lang.Object create(java.lang.Object target, ReentrantReadWriteLock rwLock,
                                       Class writeType, Class readType,
                                       Class... extraInterfaces)
    {
        Class[] allInterfaces = new Class[2 + extraInterfaces.length];

        allInterfaces[0] = writeType;
        allInterfaces[1] = readType;

        for (int i=0; i < extraInterfaces.length; i++) {
            allInterfaces[i+2] = extraInterfaces[i];
        }

        // Every interface must be visible from writeType's class loader. Calls to extra-interface
        // methods, and to equals, hashCode or toString, which Proxy reports as declared by Object,
        // match neither type and throw NoSuchMethodError.
        return Proxy.newProxyInstance(writeType.getClassLoader(),
                                      allInterfaces,
                                      new LockingInvocationHandler(target, rwLock, writeType, readType));
    }

    /**
     * Private, so instances only come from create, which pairs each handler with its proxy.
     */
    private LockingInvocationHandler(java.lang.Object target, ReentrantReadWriteLock rwLock, Class writeType, Class readType)
    {
        this.target = target;
        this.writeType = writeType;
        this.readType = readType;

        this.writeLock = rwLock.writeLock();
        this.readLock = rwLock.readLock();
    }

    @Override
    public java.lang.Object invoke(java.lang.Object proxy, Method method, java.lang.Object[] args) throws Throwable
    {
        // Matches the exact declaring interface. A method that writeType inherits from a
        // superinterface carries that superinterface instead, and so gets no lock.
        if (method.getDeclaringClass() == writeType)
        {
            try
            {
                writeLock.lock();
                return method.invoke(target, args);
            }
            catch(InvocationTargetException e)
            {
                // Unwraps the reflective wrapper so the caller sees the target's own exception.
                throw e.getCause();
            }
            finally
            {
                writeLock.unlock();
            }
        }
        else if (method.getDeclaringClass() == readType)
        {
            try
            {
                readLock.lock();
                return method.invoke(target, args);
            }
            catch(InvocationTargetException e)
            {
                throw e.getCause();
            }
            finally
            {
                readLock.unlock();
            }
        }

        throw new NoSuchMethodError();
    }
}
