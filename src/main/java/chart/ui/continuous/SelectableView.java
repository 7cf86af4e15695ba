/*
 * Shows one of several chart elements at a time, chosen by key: bounds, drawing and tool tip
 * descriptions all come from the view under the selected key. One listener stays attached only to
 * the selected view and passes its change events on from this layer. Switching with select moves
 * that listener to the new view and then fires a change.
 */
package chart.ui.continuous;

import app.ui.continuous.event.ContinuousEvent;
import app.ui.continuous.event.ContinuousEventListener;
import app.ui.continuous.event.TransformedMouseEvent;
import app.util.MapUtils;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * SelectableView is a view that allows you to choose between a bunch of other views.
 */

public class SelectableView<T, V extends ChartElement>
      extends Layer {

    protected Map<T, V> views;
    protected T selectedKey;


    public static SelectableView<Integer, ChartElement> of(ChartElement... chartElements) {
        return fromList(Arrays.asList(chartElements));
    }

    public static SelectableView<Integer, ChartElement> fromList(List<ChartElement> chartElements) {
        return new SelectableView<>(MapUtils.indexMap(chartElements), 0);
    }

    public SelectableView(Map<T, V> views) {
        // Selects the first key in the map's iteration order, so an empty map throws
        // NoSuchElementException from next().
        this(views, views.keySet().iterator().next());
    }

    public SelectableView(Map<T, V> views, T selectedKey) {
        this.views = views;
        this.selectedKey = selectedKey;
        this.views.get(this.selectedKey).addListener(selectionListener);
    }

    public void select(T nextSelectedKey) {
        // Keys are compared by identity, so selecting the same key object again fires nothing.
        if (nextSelectedKey != this.selectedKey) {
            // The listener is detached before selectedKey changes, since the old view is found
            // through the old key.
            views.get(this.selectedKey).removeListener(selectionListener);
            this.selectedKey = nextSelectedKey;
            views.get(this.selectedKey).addListener(selectionListener);
            fireChanged(true);
        }
    }

    ContinuousEventListener selectionListener = new ContinuousEventListener() {
        @Override
        public void handle(final ContinuousEvent event) {
            // Keeps the child event's consumed flag when firing the change from this layer.
            fireChanged(event.isConsumed());
        }
    };

    @Override
    public Rectangle2D getBounds() {
        return views.get(selectedKey).getBounds();
    }

    @Override
    public void draw(Graphics2D g, AffineTransform p, Rectangle area, Rectangle viewport) {
        views.get(selectedKey).draw(g, p, area, viewport);
    }

    @Override
    public String describe(TransformedMouseEvent te) {
        return views.get(selectedKey).describe(te);
    }

}
