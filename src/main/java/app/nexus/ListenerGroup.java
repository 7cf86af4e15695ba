/*
 * Keeps ChangeListeners in a list. On fireChanged, each one receives the same ChangeEvent, whose
 * source is this group.
 */
package app.nexus;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The listeners of one event type. Listeners are notified in the order they were added.
 */
public class ListenerGroup
{
	private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

	public void addListener(ChangeListener listener)
	{
		// Duplicates are not filtered, so a listener added twice is notified twice.
		listeners.add(listener);
	}

	public void removeListener(ChangeListener listener)
	{
		// List.remove drops only the first occurrence, and a listener that is not present is
		// ignored.
		listeners.remove(listener);
	}

	/**
	 * Notifies a copy of the list, so a listener may add or remove listeners while being notified.
	 */
	public void fireChanged()
	{
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : new ArrayList<ChangeListener>(listeners))
		{
			listener.stateChanged(event);
		}
	}
}
