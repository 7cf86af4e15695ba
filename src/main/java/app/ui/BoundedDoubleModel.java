/*
 * Holds a double value inside a [minimum, maximum] range and sends a ChangeEvent to the registered
 * listeners when setValue actually changes it. The constructors reject a range whose minimum
 * exceeds its maximum and a starting value outside the range. setMinimum and setMaximum only store
 * the new bound: they do not recheck the current value and fire no event.
 */
package app.ui;

import app.util.ChangeListenerRegistry;

import java.util.HashSet;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BoundedDoubleModel implements ChangeListenerRegistry {

    private double value;
    private double minimum;
    private double maximum;

    /**
     * A set, so adding the same listener twice registers it once; the notification order follows
     * HashSet iteration, not the order of registration.
     */
    private Set<ChangeListener> listeners = new HashSet<ChangeListener>();

    /**
     * Unbounded model starting at 0; the infinite bounds let every finite value pass the range
     * check in setValue.
     */
    public BoundedDoubleModel() {

        this(0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    public BoundedDoubleModel(double value) {

        this(value, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    public BoundedDoubleModel(double value, double minimum, double maximum) {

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

    public void removeAllListeners() {

        listeners.clear();
    }

    public double getValue() {

        // Magnitudes below 1e-20 read back as exactly 0 (a stored 3e-21 returns 0), while the
        // field itself keeps the tiny value.
        if (Math.abs(value) < 1.0e-20) {

            return 0;
        }

        return value;
    }

    public double getMaximum() {

        return maximum;
    }

    public double getMinimum() {

        return minimum;
    }

    public void setMinimum(double minimum) {

        this.minimum = minimum;
    }

    public void setMaximum(double maximum) {

        this.maximum = maximum;
    }

    public void setValue(double value) {

        if (value < minimum || value > maximum) {

            throw new IllegalArgumentException("must lie within [" + minimum + " , " + maximum + "]");
        }

        // Only a real change fires, so setting the current value again sends no event.
        if (this.value != value) {

            this.value = value;
            fireStateChanged();
        }
    }

    /**
     * Rounds to precision decimal places: round(3.14159, 2) gives power 100, Math.round(314.159) =
     * 314, then 0.01 * 314 ≈ 3.14; a negative precision rounds to tens, e.g. round(1234, -2) gives
     * 12 * 100 = 1200.
     */
    public static double round(double value, int precision) {

        double power = Math.pow(10, precision);

        return 1 / power * Math.round(value * power);
    }

    /**
     * One event object is shared by all listeners; an exception thrown by a listener propagates
     * and skips the listeners after it.
     */
    protected void fireStateChanged() {

        ChangeEvent event = new ChangeEvent(this);

        for (ChangeListener listener : listeners) {

            listener.stateChanged(event);
        }
    }

    /**
     * Public way to force a notification, e.g. after setMinimum or setMaximum, which fire nothing
     * themselves.
     */
    public void fireChanged() {

        fireStateChanged();
    }
}
