/*
 * Abstract base that keeps an ordered set of change listeners without duplicates and notifies each
 * with one shared event; subclasses call fireStateChanged after their state changes.
 */
package bd.norvitia.ui.results;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ChangeSource implements LabelProvider {
    private LinkedHashSet<ChangeListener> listeners = new LinkedHashSet<ChangeListener>();

    protected void fireStateChanged() {
        ChangeEvent event = new ChangeEvent(this);
        // Iterating a copy lets a listener add or remove listeners while being notified.
        for (ChangeListener listener : new ArrayList<ChangeListener>(listeners)) {
            listener.stateChanged(event);
        }
    }

    @Override
    public void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }
}
