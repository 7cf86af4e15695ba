/*
 * Passes change events to a listener that is held only weakly, so registering it through this
 * wrapper does not keep it from being collected. Once the listener is gone, the next event
 * schedules removal of the wrapper from the event source on the Swing event thread. The source
 * must then be a ChangeListenerRegistry, because it is cast to one for the removal.
 */
package app.ui;

import app.util.ChangeListenerRegistry;

import java.lang.ref.WeakReference;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WeakChangeListener implements ChangeListener {
    
    private WeakReference<ChangeListener> listenerRef;
    
    public WeakChangeListener(ChangeListener listener) {
        listenerRef = new WeakReference<ChangeListener>(listener);
    }
    
    @Override
    public void stateChanged(ChangeEvent e) {
        ChangeListener rawListener = listenerRef.get();
        if (rawListener == null) {
            final Object source = e.getSource();
            if (source != null) {
                // Removal is deferred with invokeLater so the source's listener list is not
                // changed while it is still delivering this event.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ((ChangeListenerRegistry)source).removeListener(
                            WeakChangeListener.this);
                    }
                });
            }
        } else {
            rawListener.stateChanged(e);
        }
    }

    @Override
    public String toString() {
        ChangeListener rawListener = listenerRef.get();
        // After the listener has been collected this prints "null".
        return "WeakChangeListener: " + rawListener;
    }

}
