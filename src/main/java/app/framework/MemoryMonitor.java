/*
 * Watches the first heap memory pool that supports usage thresholds and calls registered listeners
 * with that pool's used and max bytes whenever the JVM reports the threshold was crossed. The
 * constructor sets the threshold as a fraction of the pool's max and registers a notification
 * listener on the memory MXBean. install starts a daemon thread that blocks on the listener list;
 * each threshold notification wakes it with listeners.notify, so no polling is needed. Listeners
 * are held through weak references and pruned once collected. hasFreeMemory is an independent
 * static check based on Runtime figures.
 */
package app.framework;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

/**
 * Tracks application memory usage.
 * Installs MemoryListener to notify the Listeners about high memory consumption
 */
public class MemoryMonitor {
    private static MemoryMonitor instance;

    private MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    /**
     * Ensures the notification thread's priority is raised only on the first notification.
     */
    private boolean wasNotified;
    private final ArrayList<WeakReference<MemoryListener>> listeners;
    private MemoryPoolMXBean tenuredPool;

    /**
     * False while the monitor thread is blocked in wait, true while it dispatches. The
     * notification handler skips notify when this is true, so a crossing during dispatch does not
     * queue another round.
     */
    private boolean waiting;

    /**
     * Thread will be notified by MX memory bean if some thresholds crossed
     * It sleeps during this time, so no polling used to detect high memory consumption
     */
    private Thread monitorThread = new Thread(new Runnable() {
        public void run() {
            // Holds the list's monitor for the thread's whole life. wait releases it, which lets
            // addListener and the notification handler acquire it.
            synchronized (listeners) {
                while (true) {
                    waiting = false;
                    try {
                        // Interrupts are ignored; the thread simply dispatches and goes back to
                        // waiting.
                        listeners.wait();
                    } catch (InterruptedException e) {
                    }
                    waiting = true;

                    // With no listeners, the wake-up is consumed and the thread waits again.
                    if (listeners.isEmpty()) continue;

                    long max = tenuredPool.getUsage().getMax();
                    long used = tenuredPool.getUsage().getUsed();

                    for (Iterator<WeakReference<MemoryListener>> iterator = listeners.iterator(); iterator.hasNext();) {
                        // A null referent means the listener was garbage collected; it is removed
                        // through the iterator to avoid ConcurrentModificationException.
                        MemoryListener listener = iterator.next().get();
                        if (listener != null)
                            listener.onUsageUpdate(used, max);
                        else
                            iterator.remove();

                    }
                }
            }
        }
    });

    /**
     * Priority and daemon status must be set before start. Daemon status keeps the thread from
     * holding the JVM open.
     */
    public static void install(double threshold) {
        instance = new MemoryMonitor(threshold);
        instance.monitorThread.setPriority(Thread.MAX_PRIORITY);
        instance.monitorThread.setDaemon(true);
        instance.monitorThread.start();
    }

    public static MemoryMonitor getInstance() {
        return instance;
    }

    /**
     * Counts memory the heap can still grow into plus free space inside it. Example: max 512 MB,
     * total 256 MB, free 100 MB gives 256 + 100 = 356 MB, so hasFreeMemory(300) is true. The 1024L
     * factors keep the multiplication in long.
     */
    public static boolean hasFreeMemory(final int megabytes) {
        System.gc();
        Runtime runtime = Runtime.getRuntime();

        long maxMemory = runtime.maxMemory();
        long allocatedMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();

        long unallocatedMemory = maxMemory - allocatedMemory;

        long usefulFreeMemory = unallocatedMemory + freeMemory;

        return usefulFreeMemory > megabytes * 1024L * 1024L;
    }


    private MemoryMonitor(double threshold) {
        memoryBean = ManagementFactory.getMemoryMXBean();
        // The pool must be found before setThreshold, which reads its max usage.
        listeners = new ArrayList<WeakReference<MemoryListener>>(3);
        tenuredPool = findTenuredPool();
        setThreshold(threshold);

        ((NotificationEmitter) memoryBean).addNotificationListener(new NotificationListener() {
            public void handleNotification(Notification notification, Object handback) {
                // move the notification thread to the highest priority
                if (!wasNotified) {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    wasNotified = true;
                }

                // Both usage-threshold and collection-threshold crossings wake the monitor thread.
                if (notification.getType().equals(MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED) ||
                        notification.getType().equals(MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED)) {
                    if (!waiting)
                        synchronized (listeners) {
                            listeners.notify();
                        }
                }
            }
        }, null, null);
    }

    public boolean addListener(MemoryListener l) {
        if (l != null) {
            // Only a weak reference is kept, so the caller must hold a strong reference for the
            // listener to keep receiving updates.
            return listeners.add(new WeakReference(l));
        } else {
            throw new IllegalArgumentException("null listener");
        }
    }

    public boolean isThresholdExceeded() {
        return tenuredPool.isUsageThresholdExceeded();
    }

    /**
     * Accepts 0 < percentage <= 1. Example: pool max 1000 MB with 0.8 gives an 800 MB threshold.
     */
    private void setThreshold(double percentage) {
        if (percentage <= 0 || percentage > 1) {
            throw new IllegalArgumentException("Percentage not in range");
        } else {
            long maxMemory = tenuredPool.getUsage().getMax();
            long warningThreshold = (long) (maxMemory * percentage);
            System.err.println("Tenure Gen Pool : max = " + maxMemory + ", threshold = " + warningThreshold);
            tenuredPool.setUsageThreshold(warningThreshold);
        }
    }

    /**
     * Finds the first heap pool that supports usage thresholds
     *
     * @return tenure
     */
    private MemoryPoolMXBean findTenuredPool() {
        // Pools are checked in the order the JVM returns them, and the first heap pool with
        // threshold support wins.
        List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
        for (MemoryPoolMXBean pool: pools) {
            if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported()) {
                return pool;
            }
        }
        throw new AssertionError("Could not find tenured space");
    }

    /**
     * Listener of high memory usage
     */
    public interface MemoryListener {
        /**
         * Called to notify listener the memory usage state
         *
         * @param used - memory used in bytes
         * @param max  - max available memory in bytes
         */
        void onUsageUpdate(long used, long max);
    }
}
