package bd.ui;

import app.ui.ApplicationUi;
import app.util.AppException;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class UiInvoker {

    /**
     * Wraps a runnable and prints the stack trace of the place it was
     * wrapped at if it fails with an error or with a runtime exception
     * other than <code>AppException</code>.
     *
     * @param aRunnable the runnable to be wrapped
     */
    private static Runnable wrapLogging(final Runnable aRunnable)   {
        // Created when the runnable is wrapped, so it holds the caller's stack. A later failure on
        // the UI thread can then show where it was posted.
        final Throwable origin = new Throwable("Invoked Later at");
        return new Runnable() {
            public void run() {
                try {
                    aRunnable.run();
                } catch (Error error) {
                    origin.printStackTrace();
                    throw error;
                } catch (RuntimeException exception) {
                    // AppException is rethrown without printing the origin.
                    if (!(exception instanceof AppException)) {
                        origin.printStackTrace();
                    }
                    throw exception;
                }
            }
        };
    }


    /**
     * Invoke and wait on UI thread.
     *
     * @param aRunnable the runnable to activate
     */
    public static void invokeAndWait(Runnable aRunnable) {
        // On the UI thread the runnable runs directly and unwrapped. EventQueue.invokeAndWait
        // would throw there.
        if (EventQueue.isDispatchThread()) {
            aRunnable.run();
        } else {
            try {
                EventQueue.invokeAndWait(wrapLogging(aRunnable));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                // Unwraps the checked exception and rethrows its cause as unchecked.
                throw new RuntimeException(e.getCause());
            }
        }
    }


    /**
     * Runs directly when on the UI thread, otherwise posts to the
     * UI thread and yields the current thread.
     *
     * @param aRunnable the runnable to activate
     */
    public static void invokeLater(Runnable aRunnable) {
        if (EventQueue.isDispatchThread()) {
            // Runs synchronously here, before any events already queued.
            aRunnable.run();
        } else {
            EventQueue.invokeLater(wrapLogging(aRunnable));
            Thread.yield();
        }
    }


    /**
     * Always posts to the UI thread.
     */
    public static void postLater(Runnable aRunnable) {
        // Queued even on the UI thread, so it runs after the current event finishes.
        EventQueue.invokeLater(wrapLogging(aRunnable));
    }


    /**
     * Forwards a non-empty list to the application UI on the UI thread.
     */
    public static void forwardListLater(final String aTitle, final List<String> aList) {
        // Nothing is posted for an empty list. The list is read later on the UI thread, not
        // copied.
        if (!aList.isEmpty()) {
            postLater(new Runnable() {
                public void run() {
                    ApplicationUi.getInstance().forwardList(aTitle, aList);
                }
            });
        }
    }

}
