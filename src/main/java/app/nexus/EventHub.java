/*
 * Routes change notifications to listener groups keyed by integer event types that are fixed when
 * the hub is constructed. Adding or removing a listener for a type that was never registered
 * throws, while firing such a type is quietly ignored. Neither fire method calls listeners
 * directly: each hands a dispatch to UiInvoker, and the two differ only in which UiInvoker method
 * schedules it.
 */
package app.nexus;

import bd.ui.UiInvoker;

import java.util.HashMap;
import java.util.Map;

import javax.swing.event.ChangeListener;

public class EventHub
{
	private Map<Integer, ListenerGroup> handlers = new HashMap<Integer, ListenerGroup>();


	public EventHub(int... eventTypes)
	{
		for (int type : eventTypes)
		{
			// If the same type is passed twice, the later group replaces the earlier, so each type
			// keeps exactly one group.
			handlers.put(type, new ListenerGroup());
		}
	}

    public void addListener(ChangeListener listener, int eventType)
    {
    	ListenerGroup handler = handlers.get(eventType);
        if (handler == null)
            throw new IllegalArgumentException("Unknown event "+eventType);
        handler.addListener(listener);
    }

    public void removeListener(ChangeListener listener, int eventType)
    {
    	ListenerGroup handler = handlers.get(eventType);
        if (handler == null)
            throw new IllegalArgumentException("Unknown event "+eventType);
        handler.removeListener(listener);
    }

    public void fireEvent(final int eventType)
    {
		UiInvoker.invokeLater(new Runnable()
		{
			public void run()
			{
				dispatch(eventType);
			}
		});
    }

    public void fireEventLater(final int eventType)
    {
		UiInvoker.postLater(new Runnable()
		{
			public void run()
			{
				dispatch(eventType);
			}
		});
    }

    private void dispatch(int eventType)
    {
    	ListenerGroup handler = handlers.get(eventType);
        // An unknown type is dropped here without error, unlike addListener and removeListener,
        // which throw.
        if (handler != null)
        {
            handler.fireChanged();
        }
    }
}
