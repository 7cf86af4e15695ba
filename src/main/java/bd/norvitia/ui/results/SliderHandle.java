/*
 * A chart tool for dragging a threshold value. Pressing or dragging selects a red ThresholdLine
 * drawn from the BoundedDoubleModel and writes the pointer's chart-space coordinate into that
 * model. Releasing switches back to a bounds-only element and writes the final position. zoomIn
 * decides whether the x or the y coordinate is read, which resize cursor is shown and whether the
 * line is drawn inverted.
 */
package bd.norvitia.ui.results;

import app.ui.BoundedDoubleModel;
import chart.ui.continuous.BoundsOnlyElement;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.SelectableView;
import chart.ui.continuous.ThresholdLine;
import app.ui.continuous.event.TransformedMouseEvent;
import app.ui.continuous.tool.NullTool;

import java.awt.Color;
import java.awt.Cursor;

/**
 * While the mouse is pressed or dragged, this tool writes the pointer position into the bounded
 * value and shows a marker.
 */
public class SliderHandle extends NullTool {
    private static final int MODE_FIRST = 0;
    private static final int MODE_SECOND = 1;

    private Cursor cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
    /**
     * The value written on every press, drag and release. The ThresholdLine is built from it as
     * well.
     */
    private BoundedDoubleModel listener;
    private SelectableView<Integer, ChartElement> model;
    private boolean zoomIn;

    public SliderHandle(BoundedDoubleModel listener, boolean zoomIn) {
        this.listener = listener;
        this.zoomIn = zoomIn;
        // Zooming in reads the x position with a horizontal-resize cursor. Otherwise it reads y
        // with a vertical one, which replaces the field's initial cursor.
        if (this.zoomIn) {
            cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
        } else {
            cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
        }
        // The line is inverted exactly when the tool reads the y coordinate.
        boolean inverted = !this.zoomIn;
        model = SelectableView.of(new BoundsOnlyElement(),
                new ThresholdLine(listener, Color.RED, inverted));
    }

    @Override
    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public void onPress(TransformedMouseEvent event) {
        // The indexes follow the order of the elements passed to SelectableView.of. 1 is the
        // marker, and 0 is the blank element shown after release.
        model.select(MODE_SECOND);
        listener.setValue(selectedValue(event));
    }

    @Override
    public void onDrag(TransformedMouseEvent event) {
        model.select(MODE_SECOND);
        // The marker is selected again on each drag event, as well as on press.
        listener.setValue(selectedValue(event));
    }

    @Override
    public void onRelease(TransformedMouseEvent event) {
        model.select(MODE_FIRST);
        // The release position is also written, so the value ends where the mouse was let go.
        listener.setValue(selectedValue(event));
    }

    /**
     * The coordinate is already transformed by the event into chart space. Nothing here clamps it
     * before it is written.
     */
    private double selectedValue(TransformedMouseEvent event) {
        if (zoomIn) {
            return event.getTransformedX();
        } else {
            return event.getTransformedY();
        }
    }

    @Override
    public ChartElement getState() {
        // Returns the selectable view, so the chart draws whichever element the last mouse event
        // selected.
        return model;
    }
}
