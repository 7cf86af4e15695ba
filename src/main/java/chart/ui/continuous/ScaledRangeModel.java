/*
 * Presents a double-valued BoundedRange as a Swing integer range model, mapping its minimum to
 * pixel 0 and its maximum to pixelCount. Getters convert from the source on each call, setters
 * write back to it, and any source change is re-fired to this model's listeners.
 */
package chart.ui.continuous;

import app.ui.ChangeListenerAdapter;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *
 * Extension of {@link DefaultBoundedRangeModel} backed by an enclosed
 * double based {@link BoundedRange}. The underlying range is scaled
 * by an integer pixelCount
 */
public class ScaledRangeModel extends DefaultBoundedRangeModel {
    private BoundedRange source;
    private int pixelCount;

    private ChangeListener listener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            fireStateChanged();
        }

        private ChangeEvent changeEvent = new ChangeEvent(ScaledRangeModel.this);
    };

    public ScaledRangeModel(BoundedRange source, int pixelCount) {
        this.pixelCount = pixelCount;
        this.source = source;
        this.source.addListener(new ChangeListenerAdapter(listener));
    }

    /**
     * With minimum 0, maximum 50 and 500 pixels, 12.34 maps to floor(123.4) = 123, and
     * toValue(123) gives back 12.3.
     */
    private int toPixel(double scrollbarValue) {
        double srcMin = source.getMinimum();
        double srcMax = source.getMaximum();
        return (int) Math.floor(pixelCount / (srcMax - srcMin) * (scrollbarValue - srcMin));
    }

    private double toValue(int pixel) {
        double srcMin = source.getMinimum();
        return srcMin + (source.getMaximum() - srcMin) * pixel / pixelCount;
    }

    public int getMinimum() {
        return toPixel(source.getMinimum());
    }

    /**
     * Bounds come only from the source, so they cannot be set through this model.
     */
    public void setMinimum(int minimum) {
        throw new UnsupportedOperationException();
    }

    public int getMaximum() {
        return toPixel(source.getMaximum());
    }

    public void setMaximum(int maximum) {
        throw new UnsupportedOperationException();
    }

    public int getValue() {
        return toPixel(source.getValue());
    }

    /**
     * Moves the window while keeping its data width: the start is clamped so the window stays
     * within minimum and maximum, then setRangeProperties updates the superclass state and fires a
     * change.
     */
    public void setValue(int currentPixel) {
        double extent = source.getUpper() - source.getValue();
        double newValue = Math.min(Math.max(
                toValue(currentPixel), source.getMinimum()),
                            source.getMaximum() - extent - 1e-20);
        double upper = Math.min(newValue + extent, source.getMaximum());
        source.setValueRange(newValue, upper);
        setRangeProperties(currentPixel, getExtent(), getMinimum(), getMaximum(), getValueIsAdjusting());
    }

    public int getExtent() {
        // Never below one pixel, even when the window is narrower than a pixel.
        return Math.max(1, toPixel(source.getUpper()) - toPixel(source.getValue()));
    }

    public void setExtent(int newExtent) {
        // Converts the pixel count to a data width by subtracting the minimum, then puts the upper
        // end that far past the current value, capped at the maximum.
        double newUpper = Math.min(source.getValue() + toValue(newExtent) - source.getMinimum(), source.getMaximum());
        source.setUpper(newUpper);
    }
}
