/*
 * Mouse tool that drags either edge of a BoundedRange, or the whole range, along one chart axis
 * and draws the range as a translucent band. onPress saves the bounds and picks a drag mode from
 * how many pixels the pointer lies from each edge. onDrag applies the total pointer displacement
 * since the press to those saved bounds, kept within the model's limits, and onRelease ends the
 * drag. The inner layer listens to the range and rebuilds its band on each change, so drags redraw
 * the chart.
 */
package app.nexus.ui;

import app.ui.ImageResources;
import chart.ui.continuous.BoundedRange;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.BoundsOnlyElement;
import chart.ui.continuous.Layer;
import chart.ui.continuous.VerticalBand;
import chart.ui.continuous.HorizontalBand;
import app.ui.continuous.event.TransformedMouseEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RangeTool extends app.ui.continuous.tool.NullTool {

	public final static Cursor handCursor = ImageResources.createCursorAt("handcursor.gif", 
			new Point(13,13), "pan");

	private final static int MODE_NONE = 0;
	private final static int MODE_START_EDGE = 1;
	private final static int MODE_MOVE = 2;
	private final static int MODE_END_EDGE = 3;

	private BoundedRange range;
	private Point2D lastPoint;
	private double rangeStart, rangeEnd;
	/**
	 * Holds one of the MODE_ constants; onPress sets it and onRelease resets it.
	 */
	private int dragMode;
	private ToolState toolState;
	/**
	 * Extra element drawn together with the band; setState replaces it.
	 */
	private ChartElement overlay = new BoundsOnlyElement();
	private Component component;
	private boolean vertical;

	/**
	 * Creates a new tool to manipulate a <code>BoundedRange</code> model.
	 * @param range The data model backing the tool.
	 * @param colour The colour used to draw the range.
	 */
	public RangeTool(Component c, BoundedRange range, Color colour) {
		this.range = range;
		this.component = c;
		this.toolState = new ToolState(this.range, colour);
	}
	
	public RangeTool(Component c, BoundedRange range, Color colour, boolean vertical) {
		this(c,range,colour);
		// The delegated constructor has already built the first band with vertical still false, so
		// the axis choice shows from the next rebuild onwards.
		this.vertical = vertical;
	}

	/**
	 * Initialises the dragging of the mouse and decides whether an edge
	 * or the whole range is moved.
	 *
	 * @param e the <code>TransformedMouseEvent</code> that originated the
	 *		drag.
	 */
	@Override
	public void onPress(TransformedMouseEvent e) {
		lastPoint = e.getTransformedPoint();
		rangeStart = range.getValue();
		rangeEnd = range.getUpper();
		// Edge distances are compared in pixels, so grabbing an edge does not depend on zoom. With
		// scale 2, a range of 10 to 20 and a press at 8.5, pixelRangeStart is 3, which lies in the
		// 1 to 4 band, so the start edge is dragged. A press at 15 moves the whole range, and a
		// press at 5 (value 10) does nothing.
		double transformedPt = (vertical ? e.getTransformedY() : e.getTransformedX());
		double scale = (vertical ? e.getTransform().getScaleY() : e.getTransform().getScaleX());
		double pixelRangeStart = scale * (rangeStart - transformedPt);
		double pixelRangeEnd = scale * (transformedPt - rangeEnd);
		if(pixelRangeStart > 1 && pixelRangeStart < 4) {
			dragMode = MODE_START_EDGE;
		} else if(pixelRangeEnd > 1 && pixelRangeEnd < 4) {
			dragMode = MODE_END_EDGE;
		} else if(pixelRangeStart <= 1 && pixelRangeEnd <= 1) {
			dragMode = MODE_MOVE;
		} else {
			dragMode = MODE_NONE;
		}
	}

	/**
	 * Ends the drag.
	 *
	 * @param e the <code>TransformedMouseEvent</code> tha originated the drag.
	 */
	@Override
	public void onRelease(TransformedMouseEvent e) {
		lastPoint = null;
		dragMode = MODE_NONE;
	}
	
	/**
	 * Returns limit2 bounded below by check and above by limit1, provided check does not exceed
	 * limit1.
	 */
	private static double clamp(double check, double limit1, double limit2) {
		return (check <= limit2 ? (limit2 <= limit1 ? limit2 : limit1) : check);
	}
	/**
	 * Updates the range to reflect the new position.
	 *
	 * @param e the <code>TransformedMouseEvent</code> tha originated the drag.
	 */
	@Override
	public void onDrag(TransformedMouseEvent e) {
		if(lastPoint == null) {
			return;
		}
		// The change is measured from the press point and applied to the saved bounds, not to the
		// bounds after the previous drag event, so offsets do not accumulate.
		double change = (vertical ? e.getTransformedY() : e.getTransformedX()) - 
				(vertical ? lastPoint.getY() : lastPoint.getX());
		// Width of one pixel in data units; it is the smallest gap kept between the two edges.
		double unit = (1 / (vertical ? e.getTransform().getScaleY() : e.getTransform().getScaleX()));
		if(dragMode == MODE_START_EDGE) {
			double newStart = rangeStart + change;
			if(newStart <= range.getMinimum()) {
				range.setValue(range.getMinimum());
			} else if(newStart >= range.getUpper()) {
				// When the start reaches the upper edge, it is parked one pixel below that edge
				// but never under the minimum.
				range.setValue(Math.max(range.getMinimum(), (range.getUpper() - unit)));
			} else {
				range.setValue(newStart);
			}
		} else if(dragMode == MODE_END_EDGE) {
			double newEnd = rangeEnd + change;
			if(newEnd >= range.getMaximum()) {
				range.setUpper(range.getMaximum());
			} else if(newEnd <= range.getValue()) {
				range.setUpper(Math.min(range.getMaximum(), (range.getValue() + unit)));
			} else {
				range.setUpper(newEnd);
			}
		} else if(dragMode == MODE_MOVE) {
			// With limits of 0 to 100 and a range of 10 to 20, a change of -15 becomes -10 (giving
			// 0 to 10) and a change of 90 becomes 80 (giving 90 to 100).
			change = clamp(range.getMinimum() - rangeStart, range.getMaximum() - rangeEnd, change);
			range.setValueRange(rangeStart + change, rangeEnd + change);
		}
	}

	@Override
	public void onDelegatePress(TransformedMouseEvent e) {
		double pos = (vertical ? e.getTransformedY() : e.getTransformedX());
		double scale = (vertical ? e.getTransform().getScaleY() : e.getTransform().getScaleX());
		double start = range.getValue();
		double end = range.getUpper();
		double max = range.getMaximum();
		double min = range.getMinimum();
		// The names are the reverse of those in onPress: pixelRangeEnd is the gap before the start
		// and pixelRangeStart is the gap after the end.
		double pixelRangeStart = scale * (pos - end);
		double pixelRangeEnd = scale * (start - pos);
		if(pixelRangeEnd > 1 && pixelRangeEnd < 4) {
			component.setCursor(Cursor.getPredefinedCursor(vertical ? Cursor.N_RESIZE_CURSOR : Cursor.W_RESIZE_CURSOR));
		} else if(pixelRangeStart > 1 && pixelRangeStart < 4) {
			component.setCursor(Cursor.getPredefinedCursor(vertical ? Cursor.S_RESIZE_CURSOR : Cursor.E_RESIZE_CURSOR));
		} else if((min != start || max != end) && pixelRangeEnd <= 1 && pixelRangeStart <= 1) {
			component.setCursor(handCursor);
		} else {
			component.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Rebuilds the band immediately so that the chart repaints with the new overlay.
	 */
	public void setState(ChartElement item) {
		this.overlay = item;
		toolState.refreshState();
	}
	/**
	 * Returns the visual state of the tool.
	 * @return the visual state of the tool.
	 */
	@Override
	public ChartElement getState() {
		return toolState;
	}

	/**
	 * Represents the state of the range on the chart and redraws it
	 * whenever the range changes.
	 */
	private class ToolState extends Layer implements ChangeListener {

		BoundedRange range;
		ChartElement state;
		ChangeListener listener;
		Color color;

		ToolState(BoundedRange range, Color color) {
			this.range = range;
			this.color = color;

			state = createState();

			// Because the layer is registered here, every range change, including those from
			// onDrag, calls refreshState.
			this.range.addListener(this);
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			refreshState();
		}

		@Override
		public Rectangle2D getBounds() {
			return state.getBounds();
		}

		@Override
		public void draw(Graphics2D g, AffineTransform t, Rectangle clip, Rectangle bounds) {
			state.draw(g, t, clip, bounds);
		}

		private ChartElement createState() {
			return new CompositeChart(vertical ? new HorizontalBand(range.getValue(), range.getUpper(), 
					color, 0.25) : new VerticalBand(range.getValue(), range.getUpper(), color, 0.25), overlay);
		}

		/**
		 * Replaces the composite instead of editing it, then notifies the layer's listeners.
		 */
		private void refreshState() {
			state = createState();
			fireChanged(true);
		}
	}
}
