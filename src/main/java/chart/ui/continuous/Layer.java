/*
 * Base for chart elements: keeps a listener set, broadcasts change events to it, and by default
 * reports no bounds and no description.
 */
package chart.ui.continuous;

import app.ui.continuous.event.ContinuousEvent;
import app.ui.continuous.event.ContinuousEventListener;
import app.ui.continuous.event.TransformedMouseEvent;

import java.awt.geom.Rectangle2D;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 *
 * generic base implementation of ChartElement
 */
public abstract class Layer implements ChartElement {
    /**
     * Insertion-ordered, so listeners are notified in the order they were added; adding the same
     * listener twice keeps one entry.
     */
    private Set<ContinuousEventListener> listeners = new LinkedHashSet<>();

    /**
     * By default, there are no bounds
     */
    public Rectangle2D getBounds() {
        return null;
    }

    public void addListener(ContinuousEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ContinuousEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends one event, carrying this layer as source and the given flag, to each registered
     * listener in turn.
     */
    protected void fireChanged(boolean b) {
        ContinuousEvent event = new ContinuousEvent(this, b);
        for (ContinuousEventListener listener : listeners) {
            listener.handle(event);
        }
    }

    public java.lang.String describe(TransformedMouseEvent e) {
        return null;
    }
}
