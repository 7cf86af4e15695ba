/*
 * Keeps a set of change listeners and notifies them of state changes. Adding, removing and firing
 * are not done in the caller. Each is wrapped in a Runnable and posted through
 * UiInvoker.invokeLater. Both fire methods copy the set before looping, so listeners that add or
 * remove listeners while being notified do not disturb the loop.
 */
package app.nexus;

import bd.ui.UiInvoker;
import app.util.ChangeListenerRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Broadcasts change events to registered listeners.
 *
 */
public class ChangeBroadcaster implements ChangeListenerRegistry {

  /**
   * LinkedHashSet ignores a listener that is added twice and notifies listeners in the order they
   * were added. The synchronized wrapper guards the set's own operations.
   */
  private Set<ChangeListener> listeners = Collections.synchronizedSet(new LinkedHashSet<ChangeListener>());

  @Override
  public void addListener(final ChangeListener listener) {
    UiInvoker.invokeLater(new Runnable() {
      @Override
      public void run() {
        ChangeBroadcaster.this.listeners.add(listener);
      }
    });
  }

  @Override
  public void removeListener(final ChangeListener listener) {
    UiInvoker.invokeLater(new Runnable() {
      @Override
      public void run() {
        ChangeBroadcaster.this.listeners.remove(listener);
      }
    });
  }

  public void fireStateChanged() {
    UiInvoker.invokeLater(new Runnable() {
      @Override
      public void run() {
        ChangeEvent event = new ChangeEvent(ChangeBroadcaster.this);
        // The loop runs over a copy. If it iterated the live set, a listener that removes itself
        // would break the iteration.
        List<ChangeListener> listenerClone = new ArrayList<ChangeListener>(listeners);
        for (ChangeListener l : listenerClone) {
          l.stateChanged(event);
        }
      }
    });
  }

  public void fireStateChangedFrom(final String source) {
    UiInvoker.invokeLater(new Runnable() {
      @Override
      public void run() {
        // The event's source is the caller's string, not this broadcaster, so listeners can tell
        // which part of the program fired it.
        ChangeEvent event = new ChangeEvent(source);
        List<ChangeListener> listenerClone = new ArrayList<ChangeListener>(listeners);
        for (ChangeListener l : listenerClone) {
          l.stateChanged(event);
        }
      }
    });
  }
}
