/*
 * Keeps change listeners only through weak references, so a listener that nothing else references
 * can be garbage-collected and then silently stops being notified; callers must hold their own
 * reference. Cleared references are pruned while notifying and on every add or remove. Events are
 * delivered on the calling thread, or on the Swing event thread through fireEventSafely and
 * fireChangeSafely.
 */
package app.ui;

import app.util.ChangeListenerRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Restrict registered change listeners to weakly referenced entities
 */
public class WeakChangeSupport implements ChangeListenerRegistry {
    private ArrayList<WeakReference<ChangeListener>> listeners;

    public WeakChangeSupport() {
        this.listeners = new ArrayList<WeakReference<ChangeListener>>(2);
    }

    public void notifyListeners(ChangeEvent changeEvent){
        // Notifies in registration order; a listener must not add or remove listeners from
        // stateChanged, since the list is walked with its own iterator.
        for(Iterator<WeakReference<ChangeListener>> iter = listeners.iterator(); iter.hasNext(); ){
            ChangeListener listener = iter.next().get();
            if(listener != null){
                listener.stateChanged(changeEvent);
            }
            else{
                iter.remove();
            }
        }
    }

    public void fireChange() {
        notifyListeners(new ChangeEvent(this));
    }

    public void fireEventSafely(final ChangeEvent changeEvent){
        // On the event thread, listeners run at once; from any other thread, delivery is queued
        // and happens later.
        if(SwingUtilities.isEventDispatchThread()){
            notifyListeners(changeEvent);
        }
        else{
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(changeEvent);
                }
            });
        }
    }

    public void fireChangeSafely(){
        fireEventSafely(new ChangeEvent(this));
    }

    // Also drops references whose listener has been collected
    @Override
    public void removeListener(ChangeListener changeListener){
        for(Iterator<WeakReference<ChangeListener>> iter = listeners.iterator(); iter.hasNext(); ){
            ChangeListener listener = iter.next().get();
            if(listener == null || listener == changeListener){
                iter.remove();
            }
        }
    }

    @Override
    public void addListener(ChangeListener changeListener){
        // Pruning first keeps the list from growing with cleared references; duplicates are not
        // checked, so adding one listener twice notifies it twice.
        removeListener(null);
        listeners.add(new WeakReference<ChangeListener>(changeListener));
    }


    public void clearListeners() {
        listeners.clear();
    }
}
