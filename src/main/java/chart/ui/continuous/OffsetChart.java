/*
 * Wraps another chart element and draws it under an extra fixed transform, reporting its bounds
 * through that transform and relaying its change events to this layer's listeners.
 */
package chart.ui.continuous;

import app.ui.continuous.event.ContinuousEvent;
import app.ui.continuous.event.ContinuousEventListener;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

public class OffsetChart extends Layer {
    AffineTransform transform;
    ChartElement delegate;

    public OffsetChart(ChartElement delegate, AffineTransform transform) {
        this.delegate = delegate;
        this.transform = transform;
        // Every delegate change is re-fired from this layer with flag true, whatever flag the
        // delegate sent.
        this.delegate.addListener(new ContinuousEventListener() {
            @Override
            public void handle(ContinuousEvent event) {
                fireChanged(true);
            }
        });
    }

    public Rectangle2D getBounds() {
        Rectangle2D bounds = delegate.getBounds();
        if (bounds == null) {
            return null;
        }
        else {
            // The transformed bounds are re-boxed, so a rotating transform yields the enclosing
            // axis-aligned rectangle.
            return transform.createTransformedShape(bounds).getBounds2D();
        }
    }

    @Override
    public void draw(Graphics2D g, AffineTransform transform, Rectangle target, Rectangle clip) {
        // The caller's transform is copied before concatenation so it stays untouched; the
        // wrapper's own transform applies to coordinates first.
        AffineTransform t = new AffineTransform(transform);
        t.concatenate(this.transform);
        delegate.draw(g, t, target, clip);
    }

    Set<ContinuousEventListener> listeners = new HashSet<>();

}
