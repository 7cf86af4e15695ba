/*
 * Holds a single long value between fixed bounds and sends a ChangeEvent to each registered
 * listener whenever setValue changes it, or on demand through notifyListeners.
 */
package app.ui;

import app.util.ChangeListenerRegistry;

import java.util.HashSet;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A model for a long value bounded by a minimum and a maximum, which notifies
 * change listeners when the value changes.
 */
public class BoundedLongModel implements ChangeListenerRegistry
{
  private long value;
  private long minimum;
  private long maximum;
  /**
   * A HashSet, so adding the same listener twice registers it only once, and the order of
   * notification is unspecified.
   */
  private Set<ChangeListener> listeners = new HashSet<ChangeListener>();

  public BoundedLongModel()
  {
    this(0, Long.MIN_VALUE, Long.MAX_VALUE);
  }

  public BoundedLongModel(long value)
  {
    this(value, Long.MIN_VALUE, Long.MAX_VALUE);
  }

  public BoundedLongModel(long val, long min, long max)
  {
    this.value = val;
    this.minimum = min;
    this.maximum = max;
  }

  @Override
  public void addListener(ChangeListener c)
  {
    listeners.add(c);
  }

  @Override
  public void removeListener(ChangeListener c)
  {
    listeners.remove(c);
  }

  public void clearListeners()
  {
    listeners.clear();
  }

  public long getValue()
  {
    return value;
  }

  public long getMaximum()
  {
    return maximum;
  }

  public long getMinimum()
  {
    return minimum;
  }

  public void setValue(long val)
  {
    // Both bounds are inclusive: with bounds 0 and 10, a value of 10 is accepted and 11 throws.
    if (val < minimum || val > maximum)
      throw new IllegalArgumentException("must lie within [" + minimum + " , " + maximum + "]");

    // Setting the current value again fires no event.
    if (value != val)
    {
      this.value = val;
      fireStateChanged();
    }
  }

  private void fireStateChanged()
  {
    ChangeEvent ev = new ChangeEvent(this);
    for (ChangeListener l: listeners)
    {
      l.stateChanged(ev);
    }
  }

  /**
   * Fires even when the value has not changed since the last notification.
   */
  public void notifyListeners()
  {
    fireStateChanged();
  }
}
