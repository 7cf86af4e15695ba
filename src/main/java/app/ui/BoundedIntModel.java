/*
 * Holds one int between an inclusive minimum and maximum and notifies ChangeListeners when
 * setValue actually changes it. The bounds are fixed at construction, where both the range and the
 * initial value are checked.
 */
package app.ui;

import app.util.ChangeListenerRegistry;

import java.util.HashSet;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An int kept within inclusive bounds, with change notification. The default bounds are the whole
 * int range.
 */
public class BoundedIntModel implements ChangeListenerRegistry {

    private int value;
    private int minimum;
    private int maximum;

    /**
     * A set, so adding one listener twice registers it once; the order of notification is not
     * defined.
     */
    private Set<ChangeListener> listeners = new HashSet<ChangeListener>();

    public BoundedIntModel() {
        this(0, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public BoundedIntModel(int value) {
        this(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public BoundedIntModel(int value, int minimum, int maximum) {
        // For example, (0, 4, 2) fails here with "4, 2", and (5, 0, 3) fails the next check with
        // "0(5)3".
        if (minimum > maximum) {
            throw new IllegalArgumentException("" + minimum + ", " + maximum);
        }
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException("" + minimum + "(" + value + ")" + maximum);
        }
        this.value = value;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    @Override
    public void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    public int getValue() {
        return value;
    }

    public int getIntValue() {
        return value;
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    /**
     * A value outside the bounds is refused with IllegalArgumentException; setting the value it
     * already has fires nothing.
     */
    public void setValue(int value) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException("must lie within [" + minimum + " , " + maximum + "]");
        }
        if (this.value != value) {
            this.value = value;
            fireStateChanged();
        }
    }

    protected void fireStateChanged() {
        ChangeEvent event = new ChangeEvent(this);
        // Iterates over a copy, so a listener may add or remove listeners while it is being
        // notified.
        for (ChangeListener listener : new HashSet<ChangeListener>(listeners)) {
            listener.stateChanged(event);
        }
    }
}
