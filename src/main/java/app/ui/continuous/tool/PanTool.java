package app.ui.continuous.tool;

import app.ui.ImageResources;
import chart.ui.continuous.BoundedRange;
import chart.ui.continuous.RangeSeries;
import app.ui.continuous.event.TransformedMouseEvent;

import java.awt.Cursor;

import javax.swing.Icon;

/**
 * Allows the user to pan around the view field. Bounds checks are performed to
 * keep the field of view within the given ranges.
 *
 */
public class PanTool
	extends NullTool
{
	public static final String NAME = "Pan";
	/**
	 * Both are loaded once, when the class is first used. The cursor's hot spot is at (13, 13) in
	 * the image.
	 */
	public static final Icon ICON = ImageResources.loadImageIcon("scroll.gif");
	public static final java.awt.Cursor CURSOR =
		ImageResources.createCursorAt("handcursor.gif", new java.awt.Point(13, 13), "pan");

	private RangeSeries view;
	boolean x,
			y;
	private BoundedRange xRange,
						yRange;
	private java.awt.geom.Point2D lastPoint;

	/**
	 * PanTool constructor. Creates a new panning tool that can slide the given
	 *   view around the plotting area.
	 * @param view
	 * @param x Specifies whether panning should be done in the x dimension.
	 * @param xRange Specifies the range which should be honored by the pan
	 *   operation in the x dimension.
	 * @param y Specifies whether panning should be done in the y dimension.
	 * @param yRange Specifies the range which should be honored by the pan
	 *   operation in the y dimension.
	 */
	public PanTool(RangeSeries view, boolean x, BoundedRange xRange, boolean y,
			BoundedRange yRange)
	{
		this.view = view;
		this.x = x;
		this.xRange = xRange;
		this.y = y;
		this.yRange = yRange;
	}

	/**
	 * Defines action to be taken when mouse is pressed.
	 * @param e
	 */
	@Override
	public void onPress(TransformedMouseEvent e)
	{
		// This is the only place lastPoint is set. A drag without a prior press has no reference
		// point.
		this.lastPoint = e.getTransformedPoint();
	}

	/**
	 * Updates the view range based on mouse movement's change from last position.
	 * @param e
	 */
	@Override
	public void onDrag(TransformedMouseEvent e)
	{
		java.awt.geom.Point2D newPoint = e.getTransformedPoint();
		// The delta is measured from the press point, not from the previous drag event, because
		// lastPoint is not updated during a drag.
		double dx = newPoint.getX() - this.lastPoint.getX(),
			   dy = newPoint.getY() - this.lastPoint.getY();
		java.awt.geom.Rectangle2D viewRange = this.view.getModelBounds();
		// The view moves opposite to the mouse. Dragging from x=5 to x=7 gives dx=2, so a data
		// area at x=10 moves to x=8.
		java.awt.geom.Rectangle2D.Double panspace =
			new java.awt.geom.Rectangle2D.Double(viewRange.getX() - dx,
				viewRange.getY() - dy, viewRange.getWidth(), viewRange.getHeight());

		if (this.xRange != null)
			this.clampX(panspace);
		if (this.yRange != null)
			this.clampY(panspace);

		// Both axes use setModelBounds; a single axis sets only its own range. If neither is enabled,
		// the drag changes nothing.
		if (this.x && this.y)
			this.view.setModelBounds(panspace);
		else if (this.x)
			this.view.panX(panspace.getX(), (panspace.getX() + panspace.getWidth()));
		else if (this.y)
			this.view.panY(panspace.getY(), (panspace.getY() + panspace.getHeight()));
	}

	/**
	 * A helper method to clamp a rectangular range along the x dimension, so
	 *   it doesn't scroll past the maximum allowed view range.
	 * @param sel
	 */
	private void clampX(java.awt.geom.Rectangle2D.Double sel)
	{
		double senx = sel.getX(),
			   scx = senx + sel.getWidth();
		// min/max give the true left and right edges even when the width is negative.
		double newsenx = Math.min(senx, scx),
			   newscx = Math.max(senx, scx);
		// Only one side is corrected. With range [0, 100] and a span of -3..7, x shifts by +3 to
		// 0..10. If the span is wider than the range, only the minimum is kept.
		if (newsenx < this.xRange.getMinimum())
			sel.x -= newsenx - this.xRange.getMinimum();
		else if (newscx > this.xRange.getMaximum())
			sel.x -= newscx - this.xRange.getMaximum();
	}

	/**
	 * A helper method to clamp a rectangular range along the y dimension, so
	 *   it doesn't scroll past the maximum allowed view range.
	 * @param sel
	 */
	private void clampY(java.awt.geom.Rectangle2D.Double sel)
	{
		double seny = sel.getY(),
			   scy = seny + sel.getHeight();
		double newseny = Math.min(seny, scy),
			   newscy = Math.max(seny, scy);
		if (newseny < this.yRange.getMinimum())
			sel.y -= newseny - this.yRange.getMinimum();
		else if (newscy > this.yRange.getMaximum())
			sel.y -= newscy - this.yRange.getMaximum();
	}

	/**
	 * Returns the cursor associated with the pan tool.
     *
     * @return the pan cursor
	 */
	@Override
	public Cursor getCursor()
	{
		return CURSOR;
	}
}
