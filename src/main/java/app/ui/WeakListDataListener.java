/*
 * Passes list model events to a listener that is held only weakly, so a model that keeps this
 * wrapper does not keep the real listener alive. Each of the three event methods forwards the
 * event while the listener still exists. Once it has been collected, the method instead hands the
 * event source to removeFromSource, which unregisters the wrapper from that ListModel on the Swing
 * event thread. Until an event arrives after collection, the wrapper stays registered.
 */
package app.ui;

import java.lang.ref.WeakReference;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class WeakListDataListener implements ListDataListener {
    
    private WeakReference<ListDataListener> listenerRef;
    
    public WeakListDataListener(ListDataListener listener) {
        listenerRef = new WeakReference<ListDataListener>(listener);
    }
    
    /**
     * Returns null once the wrapped listener has been collected.
     */
    public ListDataListener getListener() {
        return listenerRef.get();
    }
    
    @Override
    public void intervalAdded(ListDataEvent e) {
        ListDataListener rawListener = listenerRef.get();
        if (rawListener != null) {
            rawListener.intervalAdded(e);
        } else {
            // The first event after collection detaches the wrapper; events arriving before the
            // deferred removal runs each schedule another removal.
            removeFromSource(e.getSource());
        }
    }
    
    @Override
    public void intervalRemoved(ListDataEvent e) {
        ListDataListener rawListener = listenerRef.get();
        if (rawListener != null) {
            rawListener.intervalRemoved(e);
        } else {
            removeFromSource(e.getSource());
        }
    }
    
    @Override
    public void contentsChanged(ListDataEvent e) {
        ListDataListener rawListener = listenerRef.get();
        if (rawListener != null) {
            rawListener.contentsChanged(e);
        } else {
            removeFromSource(e.getSource());
        }
    }
    
    /**
     * The source is cast to ListModel, and removal waits for invokeLater so the model's listener
     * list is not changed while it is delivering the event.
     */
    private void removeFromSource(Object source) {
        if (source != null) {
            // A final copy is needed so the anonymous Runnable can capture the source.
            final Object source2 = source;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    ((ListModel)source2).removeListDataListener(
                        WeakListDataListener.this);
                }
            });
        }
    }
    
}
