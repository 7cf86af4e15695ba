/*
 * Runs compute() once on a worker thread built in the constructor, then posts onBackground() to
 * the Swing event thread. A ThreadHolder shared by the worker and callers holds that thread until
 * compute finishes or cancel clears it. join waits on the held thread and then reads the
 * synchronized result. Call start once before join or cancel.
 */
package app.util;

import javax.swing.SwingUtilities;

public abstract class BackgroundTask {
    private Object result;
    private Thread thread;

    protected synchronized Object getResult() {
        return result;
    }

    private synchronized void setResult(Object result) {
        this.result = result;
    }

    /**
     * Override this to perform a task in the (non-EDT) background.
     */
    public abstract Object compute();

    /**
     * Override this to execute some code on the relevant EDT.
     */
    public void onBackground() {
    }

    public void cancel() {
        Thread subthread = state.getThread();
        if (subthread != null) {
            subthread.interrupt();
        }
        // Clearing the holder makes join return at once with whatever result is stored, even if
        // the worker is still running.
        state.clearThread();
    }

    public Object join() {
        while (true) {
            Thread subthread = state.getThread();
            if (subthread == null) {
                return getResult();
            }
            else {
                try {
                    subthread.join();
                }
                catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and gives up, returning null
                    // instead of the result.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    private static class ThreadHolder {
        private Thread thread;

        ThreadHolder(Thread thread) {
            this.thread = thread;
        }

        synchronized Thread getThread() {
            return thread;
        }

        synchronized void clearThread() {
            thread = null;
        }
    }

    private ThreadHolder state;

    public BackgroundTask() {
        Runnable backgroundTask = new Runnable() {
            @Override
            public void run() {
                onBackground();
            }
        };

        Runnable foregroundTask = new Runnable() {
            @Override
            public void run() {
                try {
                    setResult(compute());
                }
                finally {
                    // This is in finally so that join stops waiting even when compute throws; in
                    // that case onBackground is never posted.
                    state.clearThread();
                }
                SwingUtilities.invokeLater(backgroundTask);
            }
        };

        Thread thread = new Thread(foregroundTask);
        this.state = new ThreadHolder(thread);
    }

    public void start() {
        Thread thread = state.getThread();
        if (thread != null) {
            thread.start();
        }
    }

}
