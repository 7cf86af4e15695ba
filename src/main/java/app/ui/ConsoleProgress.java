/*
 * Reports task progress as text lines on standard output, each prefixed with the label. When
 * timing is enabled, it also writes each step's elapsed seconds to standard error once the next
 * setText call replaces that step.
 */
package app.ui;

public class ConsoleProgress implements ProgressHandler
{
  private String label;
  private int maxValue;
  private int currentValue;

  private boolean timingEnabled;
  private String currentTask;
  private long taskStartMillis;
  private boolean cancelled;

  public ConsoleProgress(int maxValue)
  {
    this("Unnamed", maxValue);
  }

  public ConsoleProgress(String label)
  {
    this(label, 10);
  }

  public ConsoleProgress(String label, int maxValue)
  {
    this.label = label;
    this.maxValue = maxValue;
  }

  @Override
  public void setCancelable(boolean cancelled)
  {
    printLine("done");
  }

  @Override
  public void setIndeterminate(boolean indeterminate)
  {
    setEditable(indeterminate);
  }

  @Override
  public void setEditable(boolean editable)
  {
  }

  @Override
  public void setValue(double value)
  {
    // The value is read as a fraction of maxValue. With maxValue 10, 0.37 gives 3 and prints "3 of
    // 10", and a later 0.38 also gives 3, so nothing is printed.
    int newValue = (int) (value * maxValue);
    if (newValue != currentValue)
    {
      currentValue = newValue;
      printLine(label + " " + currentValue + " of " + maxValue);
    }
  }

  @Override
  public String getText()
  {
    return "Continuing ...";
  }

  @Override
  public void setText(String string)
  {
    // Integer division drops the fraction, so a step that took 2500 ms is reported as 2 seconds.
    if (currentTask != null)
    {
      System.err.println(currentTask + " - sec: " + (System.currentTimeMillis() - taskStartMillis) / 1000);

    }

    if (timingEnabled)
    {
      currentTask = string;
      taskStartMillis = System.currentTimeMillis();
    }

    printLine("setText " + string);
  }

  @Override
  public boolean isEditable()
  {
    return cancelled;
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    cancelled = enabled;
  }

  @Override
  public void setTimingEnabled(boolean enableTiming)
  {
    if (timingEnabled != enableTiming)
      timingEnabled = enableTiming;

    // Any switch, even to the same setting, discards the pending step, so its time is never
    // reported.
    taskStartMillis = 0;
    currentTask = null;
  }

  private void printLine(String string)
  {
    System.out.println(label + " " + string);
  }
}
