/*
 * Holds an inner interval [value, upper] inside an outer span [minimum, maximum] and tells
 * registered ChangeListeners about updates. setRange replaces all four numbers at once, while
 * setValue, setUpper and setValueRange move only the inner interval. Each of them throws
 * IllegalArgumentException when the ordering minimum <= value <= upper <= maximum would break.
 * Every listener gets the same shared ChangeEvent, whose source is this range.
 */
package chart.ui.continuous;

import app.util.ChangeListenerRegistry;

import java.util.HashSet;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BoundedRange implements ChangeListenerRegistry {
	private Set<ChangeListener> listeners = new HashSet<ChangeListener>();
	private ChangeEvent changeEvent = new ChangeEvent(this);
	private double minimum;
	private double maximum;
	private double value;
	private double upper;

	/**
	 * The default span is 0 to 1, with an inner interval of 0.25 to 0.75.
	 */
	public BoundedRange() {
		super();
		this.minimum = 0;
		this.maximum = 1;
		this.value = 0.25;
		this.upper = 0.75;
	}
	
	public BoundedRange(double minimum, double value, double upper, double maximum) {
		super();
		setRange(minimum, value, upper, maximum);
	}

	/**
	 * The whole ordering is checked before any field is written, so a rejected call leaves the old
	 * bounds in place; NaN fails the check. The event fires even when the new bounds equal the old
	 * ones.
	 */
	public void setRange(double minimum, double value, double upper, double maximum) {
		if (!(minimum <= value && value <= upper && upper <= maximum))
			throw new IllegalArgumentException();
		this.minimum = minimum;
		this.maximum = maximum;
		this.value = value;
		this.upper = upper;
		fireStateChanged();
	}
	
	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		// The new value must lie in [minimum, upper]; setting the current value again sends no
		// event.
		if (!(minimum <= value && value <= upper)) 
			throw new IllegalArgumentException();
		if (this.value != value) {
			this.value = Math.max(value, minimum);
			fireStateChanged();
		}
	}
	
	public double getUpper() {
		return upper;
	}

	public void setUpper(double upper) {
		// An unchanged upper returns early, with no check and no event.
		if (this.upper != upper) {
			// A tolerance of one ten-millionth of the span lets upper overshoot maximum slightly:
			// a span of 0 to 10 accepts up to 10.000001, which is stored clamped to 10.
			double margin = (maximum - minimum) / 10000000;
			if (!(value <= upper && upper <= maximum + margin))
				throw new IllegalArgumentException();
			this.upper = Math.min(upper, maximum);
			fireStateChanged();
		}
	}
	
	public void setValueRange(double value, double upper) {
		// The same tolerance applies at both ends, and both values are clamped into the span. This
		// method always fires, even when nothing changed.
		double margin = (maximum - minimum) / 10000000;
		if (!(minimum - margin <= value && value <= upper && upper <= maximum + margin))
			throw new IllegalArgumentException();
		this.value = Math.max(value, minimum);
		this.upper = Math.min(upper, maximum);
		fireStateChanged();
	}

	public double getMinimum() {
		return minimum;
	}

	public double getMaximum() {
		return maximum;
	}
	
	@Override
	public String toString() {
		return " [ " + minimum + " ( " + value + " , " + upper + " ) " + maximum + " ] "; 
	}

	/**
	 * Listeners are called in HashSet order, not registration order, and one added twice is kept
	 * only once.
	 */
	private void fireStateChanged() {
        for (ChangeListener changeListener : listeners)
            changeListener.stateChanged(this.changeEvent);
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
