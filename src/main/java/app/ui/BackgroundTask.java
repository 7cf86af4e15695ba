package app.ui;

import app.framework.MemoryMonitor;
import app.framework.license.LicenseHolder;
import app.framework.license.LicenseManager2;
import app.util.AppException;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jdesktop.swingworker.SwingWorker;
import org.jdesktop.swingx.JXFrame;
import org.jdesktop.swingx.JXStatusBar;

/**
 * Background task for use in GUI. It is intended to support two use cases.
 * When it can take a while and UI is not blocked then it signals the user that
 * work is being performed by using glass pane so that user does not start anything else.
 * While still blocking it occasionally updates progress. The other case is
 * background time consuming operation that permits other operations to be started in
 * parallel.
 */
public abstract class BackgroundTask<T, V> extends SwingWorker<T, V>
{
  private Cursor savedCursor;
  private DemoWatermarkPane blocker;
  /**
   * Written on the worker thread and read in done() on the EDT, which SwingWorker runs after
   * doInBackground returns.
   */
  private RuntimeException failure;

  private JButton cancelButton;
  private ProgressHandler progressListener;
  private boolean cancelled = false;
  private Window owner;
  private boolean blockInput;
  private String taskName;
  private int level;
  private int secondaryLevel;
  private Throwable creationTrace;

  // Used to avoid nulls
  private static ProgressHandler defaultListener = new NullTaskMonitor();

  public BackgroundTask()
  {
    this(true);
  }

  /**
   * To be used in dialogs, when given component is not a subcomponent of actual frame and
   * we still need to attach to progress meter.
   */
  public BackgroundTask(JComponent owner, boolean blocking)
  {
    this(blocking);
    // If the component is not yet in a window, the ancestor is null and getOwner falls back to the
    // application frame.
    this.owner = (Window) owner.getTopLevelAncestor();
  }

  public BackgroundTask(Window owner, boolean blocking)
  {
    this(blocking);
    this.owner = owner;
  }

  public BackgroundTask(boolean blocking)
  {
    this.blockInput = blocking;
    // Setting this system property to any value records where each task was created. The trace is
    // printed once, on the first failure that is not an AppException.
    if (System.getProperty("worker-create-point") != null)
    {
      creationTrace = new Throwable("Worker creation trace");
    }
  }

  /**
   * Same as {@link #setTaskWithSecondary(String,int,int)} with the secondary
   * memory level equal to the primary one.
   */
  public void setTask(String name, int memoryLimitMb)
  {
    this.taskName = name;
    this.level = memoryLimitMb;
    this.secondaryLevel = memoryLimitMb;  
  }

  public void setTaskWithSecondary(String name, int primaryLevel, int secondaryLevel)
  {
    this.taskName = name;
    this.level = primaryLevel;
    this.secondaryLevel = secondaryLevel;  
  }

  protected Window getOwner()
  {
    // A null owner means the application's main frame.
    return owner == null ? ApplicationUi.getInstance().getFrame() : owner;
  }

  private void installGlassPane()
  {
    boolean valid = false;
    final Window owner = getOwner();
    // The cursor is saved before the wait cursor is set, so removeGlassPane can restore it.
    savedCursor = owner.getCursor();
    owner.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    if (owner instanceof JFrame)
    {
      valid = true;
      JFrame wnd = (JFrame) owner;
      final Component pane = wnd.getGlassPane();
      // An existing watermark pane is reused, so nested tasks share one blocker instead of
      // stacking panes.
      if (pane != null && pane instanceof DemoWatermarkPane)
      {
        // Already installed, may be we can do nested task 
        blocker = (DemoWatermarkPane) pane;
      }
      else
      {
        blocker = new DemoWatermarkPane(wnd, LicenseManager2.isLicensed() ? LicenseManager2.isDemo() : false);
        wnd.setGlassPane(blocker);
        blocker.setVisible(true);
      }
    }
    if (owner instanceof JDialog)
    {
      valid = true;
      JDialog dlg = (JDialog) owner;
      final Component pane = dlg.getGlassPane();
      if (pane != null && pane instanceof DemoWatermarkPane)
      {
        // Already installed, maybe we can do nested task
        blocker = (DemoWatermarkPane) pane;
      }
      else
      {
        blocker = new DemoWatermarkPane(LicenseManager2.isLicensed() ? LicenseManager2.isDemo() : false);
        ((JDialog) owner).setGlassPane(blocker);
        blocker.setVisible(true);
      }
    }
    // Owners other than JFrame or JDialog get only the wait cursor, and blocker stays null. The
    // cancel button must already be chosen, which start() does first.
    if (valid)
    {
      blocker.activate(cancelButton);
    }
  }

  private void removeGlassPane()
  {
    getOwner().setCursor(savedCursor);
    if (blocker != null)
    {
      blocker.deactivate();
    }
  }

  private void chooseListener(boolean cancelable)
  {
    cancelButton = null;
    // The main frame reports through the application status bar. A JXFrame reports through its own
    // bar only if that bar is a StatusBar.
    if (ApplicationUi.getInstance() != null && getOwner() == ApplicationUi.getInstance().getFrame())
    {
      progressListener = ApplicationUi.getInstance().createStatusProgress(blockInput, cancelable);
      cancelButton = ((StatusProgress) progressListener).getCancelButton();
    }
    else if (getOwner() instanceof JXFrame)
    {
      JXStatusBar bar = ((JXFrame) getOwner()).getStatusBar();
      if (bar instanceof StatusBar)
      {
        progressListener = new StatusProgress((StatusBar) bar, blockInput, cancelable);
        cancelButton = ((StatusProgress) progressListener).getCancelButton();
      }
      else
      {
        progressListener = defaultListener;
      }
    }
    else 
    {
      progressListener = defaultListener;
    }
  }

  /**
   * Starts execution of task. Should be called from EDT only.
   */
  public void start(boolean cancelable)
  {
    // The listener and glass pane must be set on the EDT before execute(), because doInBackground
    // reads progressListener.
    if (!SwingUtilities.isEventDispatchThread())
      throw new IllegalStateException("Not from EDT");

    chooseListener(cancelable);
    installGlassPane();

    progressListener.setText("Running ...");
    execute();
  }

  /**
   * Same as {@link #start(boolean)}.
   */
  public void execute(boolean cancelable)
  {
    start(cancelable);
  }

  public void startTask(boolean cancelable)
  {
    start(cancelable);
  }

  protected abstract T doWork(ProgressHandler listener);

  protected abstract void onFinished(boolean cancelled);

  protected void onFailure()
  {
  }

  /**
   * Publish several versions of object in the intermediate queue. 
   * It is later delivered to {@link #process(java.util.List)} method.
   */
  protected void publishProgress(V ... chunks)
  {
    publish(chunks);
    // Make sure receiving thread is on track
    Thread.yield();
  }

  @Override
  protected final void done()
  {
    // Do this stuff in all cases
    try
    {
      // Runs on the EDT after doInBackground. A recorded failure is rethrown here after onFailure,
      // and the finally block removes the glass pane even then.
      if (ApplicationUi.getInstance() != null && getOwner() == ApplicationUi.getInstance().getFrame())
        ApplicationUi.getInstance().endTask(failure == null);
      if (progressListener != null)
        progressListener.setCancelable(failure == null);
      if (failure != null)
      {
        onFailure();
        throw failure;
      }

      try
      {
        onFinished(cancelled);
      }
      catch (RuntimeException ex)
      {
        // Problem in callback
        if (!(ex instanceof AppException) && creationTrace != null)
        {
          creationTrace.printStackTrace();
          creationTrace = null;
        }
        throw ex; 
      }
      catch (Error ex)
      {
        // Errors from the callback are wrapped so that only RuntimeExceptions leave done().
        throw new RuntimeException(ex);
      }
    }
    finally
    {
      removeGlassPane();
    }
  }

  private AppException createMemoryError()
  {
    return new AppException("Unable to perform '" + taskName + "'.\n Insufficient memory.");
  }

  private void recordFailure(RuntimeException ex)
  {
    failure = ex;
    if (!(ex instanceof AppException) && creationTrace != null)
    {
      creationTrace.printStackTrace();
      creationTrace = null;
    }
  }

  protected final T doInBackground()
  {
    // Memory limits apply only after setTask or setTaskWithSecondary has given the task a name.
    // With too little free memory, doWork never runs.
    if (taskName != null && !MemoryMonitor.hasFreeMemory(level))
    {
      failure = createMemoryError();
      return null;
    }

    // Minimum priority keeps the EDT responsive while the work runs.
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    T result = null;
    try
    {
      if (LicenseHolder.isLicensed())
      {
        throw new AppException("Connection to license server is broken.\n" +
            "You need to restart the program to restore its functionality.");
      }
      LicenseHolder.keepAlive();
      result = doWork(progressListener);
      cancelled = progressListener.isEditable();
    }
    catch (RuntimeException ex)
    {
      recordFailure(ex);
    }
    catch (OutOfMemoryError ex)
    {
      // For named tasks, running out of memory becomes the user-facing memory message.
      if (taskName != null)
        recordFailure(createMemoryError());
      else
        recordFailure(new RuntimeException(ex));
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
      recordFailure(new RuntimeException(ex));
    }
    // This check runs even after a failure and replaces any failure already recorded.
    if (taskName != null && !MemoryMonitor.hasFreeMemory(secondaryLevel)) 
    {
      recordFailure(createMemoryError());
    }

    return result;
  }

  /**
   * A progress component used in background task. May be used in child background tasks to nest -
   * signal to parent that nested operation is running.
   */
  public ProgressHandler getProgressListener()
  {
    return progressListener;
  }

  /**
   * Returns result of doWork() on async task. Should only be used in
   * synchronous tasks. Method blocks until task is finished.
   * @return result of the task.
   */
  public T getResult()
  {
    try
    {
      return get();
    }
    catch (InterruptedException ex)
    {
      throw new RuntimeException(ex);
    }
    catch (ExecutionException ex)
    {
      throw new RuntimeException(ex);
    }
  }
}
