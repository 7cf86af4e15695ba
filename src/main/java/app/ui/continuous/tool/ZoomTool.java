package app.ui.continuous.tool;

import chart.ui.continuous.BoundedRange;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.ChartModel;
import chart.ui.continuous.RangeSeries;
import chart.ui.continuous.ShapeOutline;
import app.ui.continuous.event.TransformedMouseEvent;
import app.ui.ImageResources;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.Timer;

/**
 * 
 * The <tt>ZoomTool</tt> implements drag-to-zoom functionality for a 
 * <tt>ChartModel</tt> via a set of {@link NullTool} 
 * implemented callback methods. These methods change the metrics for the current
 * {@link RangeSeries} that's displayed in the 
 * <tt>ChartModel</tt> on which it operates.
 *
 */

public class ZoomTool extends NullTool {
	//Commonly-used instances.
	public static final String TOOL_NAME = "Zoom";

	public static final Icon zoomIcon =
		ImageResources.loadImageIcon("zoomImg.gif");	//Generic icon.
	public static final Icon horZoomIcon =
		ImageResources.loadImageIcon("horZoomImg.gif");	//Horizontal zoom icon.
	public static final Icon vertZoomIcon =
		ImageResources.loadImageIcon("vertZoomImg.gif");	//Vertical zoom icon.
	public static final Icon centerIcon =
		ImageResources.loadImageIcon("center_tool.gif");	//Centering only icon.

	public static final Cursor zoomCursor =	//Generic cursor.
		ImageResources.createCursorAt("zoomcursor.gif",
								new Point(13,13),"zoom");
	public static final Cursor horZoomCursor =	//Horizontal zoom cursor.
		ImageResources.createCursorAt("hor_zoom_cursor.gif",
								new Point(13,13),"horizontal zoom");
	public static final Cursor vertZoomCursor =	//Vertical zoom cursor.
		ImageResources.createCursorAt("ver_zoom_cursor.gif",
								new Point(13,13),"vertical zoom");
	public static final Cursor centerCursor =	//Centering-only zoom cursor.
		ImageResources.createCursorAt("center_cursor.gif",
								new Point(13,13),"center image");
	/**
	 * Time in milliseconds. A release this soon after the press counts as a click, and a second
	 * click within the timer delay counts as a double click.
	 */
	private static final long CLICK_INTERVAL = 250;

	private boolean horizontal;	//Indicates which directions should be zoomable.
	private boolean vertical;
	private BoundedRange horBounds;	//The bounded range that describes any limiters on the horizontal zoom
	private BoundedRange vertBounds;	//The bounded range that describes any limiters on the vertical zoom.
	private ChartModel view;
	private Point2D.Double dragStart;	//To handle the drag part of zooming
	private ShapeOutline overlay;
	private Rectangle2D.Double dragRect;

	private long lastPressTime = 0;
	/**
	 * Holds the last quick click, which the timer replays if no second click follows.
	 */
	private TransformedMouseEvent pendingEvent;
	
	public  Icon icon;

	private boolean roundX;	//Indicates whether or not rounding must be done.
	private boolean roundY;

	private boolean centerX;	//Indicates whether or not centering must be done.
	private boolean centerY;

	private boolean limitCheck = true;	//Indicates whether to perform the limiting step before applying very large zooms.

	/**
	 * Multiplier applied per click. With 2, one click path doubles the pixel scale and the other
	 * halves it. A value of 1.0 means centering only.
	 */
	private double scale = 2.0;	//The default zoom scale.
	
	//The delayed-action timer, for handling fast signal clicks.
	private final Timer clickTimer;
	//A boolean indicating whether there is a pending popup event.
	private boolean pendingPopup;
	
	/**
	 * Set on each unshifted delegate press. While it is true, the press, drag and release handlers
	 * do nothing.
	 */
	private boolean passThrough = false;	//Indicates whether the zoom tool should pass through mouse presses.

	/**
	 * Creates a new ZoomTool with the specified horizontal
	 * and vertical zooming capabilities.
	 */
	public ZoomTool(ChartModel view,
					boolean horizontal, boolean vertical) {
		// With no bounds, clampToBounds returns rectangles unchanged and unrounded.
		this(view, horizontal, null, vertical, null);
	}

	// Creates a new zoom tool limited by the specified ranges.
	 
	public ZoomTool(ChartModel view,
			boolean horizontal,
			BoundedRange horBounds,
			boolean vertical,
			BoundedRange vertBounds) {
		this.view = view;
		this.horizontal = horizontal;
		this.horBounds = horBounds;
		this.vertical = vertical;
		this.vertBounds = vertBounds;

		/* Determines the correct icon to use */
		if (this.horizontal && this.vertical)	//If both dimensions are active
			this.icon = zoomIcon;
		else if (this.horizontal)	//Otherwise it's horizontal
			this.icon = horZoomIcon;
		else if (this.vertical) 	//It's vertical
			this.icon = vertZoomIcon;
		
		this.overlay = new ShapeOutline();	//Initializes the overlay shape outiline.
		this.dragRect = new Rectangle2D.Double();	//Initializes the open dragRect rectangle.
		
		// Runs only when no second quick release stopped the timer first. Stopping the timer here
		// makes it fire once per click.
		ActionListener listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				((Timer)evt.getSource()).stop();	//Stops the click timer.
				// In centering-only mode (scale 1.0), a lone click applies nothing here.
				if (ZoomTool.this.scale != 1.0)
					ZoomTool.this.zoomFromEvent(pendingEvent);	//Zooms in centered at the click location.
			}
		};
		this.clickTimer = new Timer((int)CLICK_INTERVAL,listener);	//Creates a new click timer.
	}

	//Enables/disables rounding of start/end points.
	 
	public void setRounding(boolean roundX, boolean roundY) {
		this.roundX = roundX;
		this.roundY = roundY;
	}

	 
	public void setLimitCheck(boolean limit) {
		this.limitCheck = limit;
	}

	/* Enables/disables centering of the zoomed selection. */
	public void setCentering(boolean centerX, boolean centerY) {
		this.centerX = centerX;
		this.centerY = centerY;
	} 

	//Sets the zoom scale.
	public void setScale(double scale) {
		this.scale = scale;	//Sets the scale.
		if (this.scale == 1.0)	//If it's centering only...
			this.icon = centerIcon;	//set the icon to centering only.
	}

	//Sets the horizontal and vertical bounds.
	public void setBounds(BoundedRange horBounds, BoundedRange vertBounds) {
		this.horBounds = horBounds;
		this.vertBounds = vertBounds;
	}

	
	@Override
	public Cursor getCursor() {	//Indicates the cursor to use while this tool is being used.
		if (this.passThrough)
			return Cursor.getDefaultCursor();

		//If it's in centering-only state...
		if (this.scale == 1.0)
			return centerCursor;	//Return the centering-only cursor.
		if (this.horizontal && this.vertical)	//If it's zooming in both directions...
			return zoomCursor;	//Return the generic zoom cursor.
		else if (this.horizontal)	//If it's zooming horizontally...
			return horZoomCursor;	//Return the horizontal zoom cursor.
		else if (this.vertical)	//If it's zooming vertically...
			return vertZoomCursor;	//Return the vertical zoom cursor.
		return null;
	}

	@Override
	public void onDelegatePress(TransformedMouseEvent event) {
		if (event.isShiftDown()) return;

		//If the parent wants the events, the zoom tool should pass through mouse presses.
		this.passThrough = this.parent != null && this.parent.accepts(event);
	}


	@Override
	public void onDelegateDrag(TransformedMouseEvent event) {
		if (event.isShiftDown()) return;
		
		//If this tool should not pass through presses.
		if (!this.passThrough) return;	//Returns without using the event.
		// passThrough is only true when parent is non-null, so this call always has a target.
		this.parent.onDelegateDrag(event);	//Passes the event through to the parent.
	}


	@Override
	public void onPress(TransformedMouseEvent event) {
		if (event.isShiftDown()) return;
		
		//If this tool should pass through presses, do nothing.
		if (this.passThrough) return;
		
		// Stored in transformed (data) coordinates. A null value means no press has been seen
		// since the last release.
		this.dragStart = new Point2D.Double(event.getTransformedX(),
				event.getTransformedY());	//Gets the cursor positions.
		// onRelease compares against this time to tell a click from a drag.
		this.lastPressTime = System.currentTimeMillis();
		this.dragRect.setRect(0, 0, 0, 0);	//Clears the previous selection rectangle.
	}


	@Override
	public void onDrag(TransformedMouseEvent event) {	//When the mouse is dragged.
		if (this.passThrough) return;
		
		if (event.hasMetaMask()) return;	//If the meta mask is set, don't do anything.
		
		if (this.dragStart == null) return;	//If there wasn't an initial press, don't do anything.
		
		// Starts from the current view range, so an axis that is not being zoomed keeps its
		// extent.
		Rectangle2D viewRect = this.view.getRange().getModelBounds();
		this.dragRect.setFrame(viewRect);

		// Normalises a negative width. For example, x=10 with width -4 becomes x=6 with width 4.
		if (dragRect.getWidth() < 0) {
			double maxVal = dragRect.getX() + dragRect.getWidth();
			double minVal = dragRect.getX();

			dragRect.x = maxVal;
			dragRect.width = minVal - maxVal;
		}

		if (dragRect.getHeight() < 0) {
			double maxVal = dragRect.getY() + dragRect.getHeight();
			double minVal = dragRect.getY();

			dragRect.y = maxVal;
			dragRect.height = minVal - maxVal;
		}

		// On an axis that is not zoomed, the box is the view range shrunk by one pixel, where one
		// pixel is 1/scale in data units.
		if (this.horizontal) {	//Handle horizontal
			dragRect.x = Math.min(this.dragStart.getX(),
					  event.getTransformedX());
			dragRect.width = Math.abs(event.getTransformedX() -
					this.dragStart.getX());
		} else
			dragRect.width -= 1.0/this.view.getRange().getScaleX();
		
		if (this.vertical) {	
			dragRect.y = Math.min(this.dragStart.getY(),
					  event.getTransformedY());
			dragRect.height = Math.abs(event.getTransformedY() -
					this.dragStart.getY());
		} else
			dragRect.height -= 1.0/this.view.getRange().getScaleY();
		
		this.overlay.setShape(dragRect);
		this.overlay.enableTransform();
	}
	
	@Override
	public void onRelease(TransformedMouseEvent event) {	//When the mouse is released:.
		if (this.passThrough) return;
		
		// Later drags are ignored until the next press sets a new start point.
		this.dragStart = null;	//Disable dragging.
		this.overlay.setShape((Shape)null);	//Clears the selection box.
		
		long curTime = System.currentTimeMillis();
		// applyRect reads this flag and skips the large-zoom limit check when it is true.
		this.pendingPopup = event.isLeftButton();
		// For a quick release there are three cases. If the timer is running, this is a second
		// click, which zooms to the selection. If event.isLeftButton() is true, the click is
		// queued for the timer. Otherwise a button-1 click zooms in by scale at once.
		if (curTime-this.lastPressTime < CLICK_INTERVAL) {	//If they did a quick thing...
			if (this.clickTimer.isRunning()) {
				this.clickTimer.stop();	//Stops the click timer.
				if (event.isLeftButton() && this.scale != 1.0)	//If zooming in...
					this.zoomToSelection();
			} else if (event.isLeftButton()) {
				this.pendingEvent = event;
				this.clickTimer.restart();	//Restarts the click timer, marking the click.
			} else if (event.isButton1Down())	//If it's a button-1 click...
				this.zoomAtPoint(event.getTransformedX(), event.getTransformedY(),
						   event.getX(), event.getY(), this.scale);
		} else if (event.isButton1Down()) {	//If it's button 1 being released...
			// A slow release ends a drag and zooms to the dragged box. An axis with zero extent
			// keeps its current range.
			if (!this.applyPartialRect(this.dragRect)) {	//Tries to zooms to the current selection rectangle.
				this.overlay.enableTransform();	//If the selection wasn't valid, reloads the red box.
			}
		}
	}

	/**
	 * Rounds outward, so the rectangle can only grow. For example, x=2.3 with width 4.5 becomes 2
	 * to 7. Reversed extents round outward in the same way.
	 */
	private void roundRect(Rectangle2D rect) {	//Rounds the specified rectangle to have integer bounds.
		double x = rect.getX(), y = rect.getY(),	//Gets the values to round.
			maxX = x+rect.getWidth(), maxY = y+rect.getHeight();
		if (this.roundX) {
			if (x < maxX) {
				x = Math.floor(x);
				maxX = Math.ceil(maxX);
			} else {
				x = Math.ceil(x);
				maxX = Math.floor(maxX);
			}
		}
		if (this.roundY) {
			if (y < maxY) {
				y = Math.floor(y);
				maxY = Math.ceil(maxY);
			} else {
				y = Math.ceil(y);
				maxY = Math.floor(maxY);
			}
		}
		rect.setRect(x,y,maxX-x,maxY-y);
	}

	//Zooms the view of the series at the specified location.
	private void zoomFromEvent(TransformedMouseEvent event) {
		//If it's either a left or a right button event...
		this.pendingPopup = event.isLeftButton();
		if (event.isLeftButton())
			this.zoomAtPoint(event.getTransformedX(),event.getTransformedY(),
					   event.getX(),event.getY(),1.0/this.scale);
		else if (event.isButton1Down())
			this.zoomAtPoint(event.getTransformedX(),event.getTransformedY(),
					   event.getX(),event.getY(),this.scale);
	}

	//Zooms centered at the location corresponding to the
	//specified x and y.
	private void zoomAtPoint(double x, double y, int mouseX, int mouseY,
							 double scale) {
		// The offset follows screen = offset + scale*data. Without centering, data point x stays
		// under mouseX: scaleX=4, x=10, mouseX=100 gives xPos=60. With centering, x moves to the
		// middle of the interior.
		RangeSeries series = this.view.getRange();
		double scaleX = series.getScaleX(), xPos = series.getOffsetX();
		double scaleY = series.getScaleY(), yPos = series.getOffsetY();
		Rectangle interiorRect = series.getBounds();

		if (this.horizontal) {	//If it's zooming in x...
			scaleX *= scale;	//Changes the horizontal scale.
			if (this.centerX)	//Handles centering, if necessary.
				xPos = interiorRect.width/2.0 + interiorRect.x - x*scaleX;
			else xPos = mouseX - scaleX*x;
		}
		if (this.vertical) {	//If it's zooming in y...
			scaleY *= scale;	//Changes the vertical scale.
			if (this.centerY)
				yPos = interiorRect.height/2.0 + interiorRect.y - y*scaleY;
			else yPos = mouseY - scaleY*y;
		}

		this.applyViewRange(scaleX,xPos,scaleY,yPos);
	}

	//Sets the view range for the interior series.
	private void applyViewRange(double scaleX, double xPos,
								double scaleY, double yPos) {
		Rectangle visibleRect = this.view.getRange().getBounds();

		// Inverse of screen = offset + scale*data, applied to the interior edges. For example,
		// interior x=0 and width=400 with xPos=60 and scaleX=4 give a range of -15 to 85.
		double minX = (visibleRect.getX()-xPos)/scaleX,
			   maxX = (visibleRect.getX()+visibleRect.getWidth()-xPos)/scaleX,
			   minY = (visibleRect.getY()-yPos)/scaleY,
			   maxY = (visibleRect.getY()+visibleRect.getHeight()-yPos)/scaleY;

		this.applyRect(new Rectangle2D.Double(minX,minY,maxX-minX,maxY-minY));
	}

	//Clamps the specified rectangle inside the specified bounds.
	private Rectangle2D clampToBounds(Rectangle2D rect) {
		//If there are no bounds set, return the unmodified rect.
		if (this.horBounds == null && this.vertBounds == null) return rect;
		// The rectangle is copied, so the caller's rectangle is never modified. This method rounds
		// only when at least one bound is set.
		Rectangle2D.Double intersect =	//Creates a local copy of the rectangle.
			new Rectangle2D.Double(rect.getX(), rect.getY(),
								   rect.getWidth(),rect.getHeight());

		// A span wider than the bounds becomes exactly the bounds, with the width's sign kept.
		// Otherwise the span is shifted without resizing. For example, with bounds 0..100, x=90
		// and width 20 becomes x=80.
		if (this.horBounds != null) {
			if (this.horBounds.getMaximum()-this.horBounds.getMinimum() <
				Math.abs(intersect.getWidth())) {
				if (intersect.getWidth() < 0) {
					intersect.x = this.horBounds.getMaximum();
					intersect.width = this.horBounds.getMinimum()-this.horBounds.getMaximum();
				} else {
					intersect.x = this.horBounds.getMinimum();
					intersect.width = this.horBounds.getMaximum()-this.horBounds.getMinimum();
				}
			} else {
				double minRef = Math.min(intersect.getX(),
									  intersect.getX()+intersect.getWidth());
				double maxRef = Math.max(intersect.getX(),
						  intersect.getX()+intersect.getWidth());
				double diff;
				if (minRef < this.horBounds.getMinimum()) {
					diff = this.horBounds.getMinimum()-minRef;
					intersect.x += diff;
				} else if (maxRef > this.horBounds.getMaximum()) {
					diff = this.horBounds.getMaximum()-maxRef;
					intersect.x += diff;
				}
			}
		}
		if (this.vertBounds != null) {
			if (this.vertBounds.getMaximum()-
				this.vertBounds.getMinimum() < Math.abs(intersect.getHeight())) {
				if (intersect.getHeight() < 0) {
					intersect.y = this.vertBounds.getMaximum();
					intersect.height = this.vertBounds.getMinimum()-this.vertBounds.getMaximum();
				} else {
					intersect.y = this.vertBounds.getMinimum();
					intersect.height = this.vertBounds.getMaximum()-this.vertBounds.getMinimum();
				}
			} else {
				double minRef = Math.min(intersect.getY(),
									  intersect.getY()+intersect.getHeight());
				double maxRef = Math.max(intersect.getY(),
						  intersect.getY()+intersect.getHeight());
				double diff;
				if (minRef < this.vertBounds.getMinimum()) {
					diff = this.vertBounds.getMinimum()-minRef;
					intersect.y += diff;
				} else if (maxRef > this.vertBounds.getMaximum()) {
					diff = this.vertBounds.getMaximum()-maxRef;
					intersect.y += diff;
				}
			}
		}

		this.roundRect(intersect);	//Rounds the boundaries of this rectangle.

		return intersect;
	}

	/* Applies a partial range transformation--like horizontal or vertical
	   only. */
	private boolean applyPartialRect(Rectangle2D rect) {
		// Starts from the current view, so only axes that are enabled and have a non-zero extent
		// change.
		Rectangle2D currentRect = this.view.getRange().getModelBounds();
		Rectangle2D.Double fullRect = new Rectangle2D.Double(currentRect.getX(),
				currentRect.getY(), currentRect.getWidth(), currentRect.getHeight());

		if (this.horizontal && rect.getWidth() != 0) {	//Handles horizontal zooming.
			fullRect.x = rect.getX();
			fullRect.width = rect.getWidth();
		}
		if (this.vertical && rect.getHeight() != 0) {	//Handles vertical zooming.
			fullRect.y = rect.getY();
			fullRect.height = rect.getHeight();
		}

		return this.applyRect(fullRect);
	}

	/* Applies a range transformation.  This simply transforms xStart to
	   xEnd into the horizontal axis, and does the same for vertical. */
	private boolean applyRect(Rectangle2D rect) {
		
		// Clamping happens first, so the factor below is computed from the width that will
		// actually be applied.
		rect = this.clampToBounds(rect);
		RangeSeries series = this.view.getRange();

		double xPixels = series.getBounds().getWidth(), newWidth = rect.getWidth();
		// Pixels per data unit. A clamped width of 0 gives infinity, which is rejected below.
		double factor = xPixels/newWidth;

		//If the factor is infinite...
		if (Double.isInfinite(factor) ||	//or it's time to do the check, and the width is too large...
			this.limitCheck && !this.pendingPopup && this.horBounds != null &&
			factor*(this.horBounds.getMaximum()-this.horBounds.getMinimum()) >
			0xFFFFFFFEL) {	
			//Beep and disregard the event.
			Toolkit.getDefaultToolkit().beep();
			// Beeps and leaves the view unchanged. The check rejects cases where the full
			// horizontal bound span would exceed 0xFFFFFFFE (about 4.29e9) pixels. For example,
			// 800 pixels over a width of 0.001 with a span of 10,000 gives 8e9.
			return false;
		}

		series.setModelBounds(rect);	//Sets the range.
		
		return true;
	}

	//Zooms the current view into the current selection.
	
	private void zoomToSelection() {
		// Uses the view's selection. Axes that are not enabled keep the current view range.
		Rectangle2D currentRect = this.view.getModelBounds();
		if (currentRect == null) return;	//no zoom
		Rectangle2D currentView = this.view.getRange().getModelBounds();
		Rectangle2D.Double zoomRect = new Rectangle2D.Double();	//Creates a new zoom rectangle.

		if (this.horizontal) {
			zoomRect.x = currentRect.getX();	//Sets the minimum horizontal coordinate.
			zoomRect.width = currentRect.getWidth();
		} else {
			zoomRect.x = currentView.getX();
			zoomRect.width = currentView.getWidth();
		}

		if (this.vertical) {
			zoomRect.y = currentRect.getY();	//Sets the vertical coordinate.
			zoomRect.height = currentRect.getHeight();
		} else {
			zoomRect.y = currentView.getY();
			zoomRect.height = currentView.getHeight();
		}

		this.applyRect(zoomRect);
	}

	
	@Override
	public ChartElement getState() {
		// The chart draws this outline as the drag box. It has no shape when no drag is in
		// progress.
		return this.overlay;
	}

	@Override
	public void activate() {	}

	@Override
	public void deactivate() {
		//Removes the rectangle, if there is one.
		this.overlay.setShape((Shape)null);
	}
}
