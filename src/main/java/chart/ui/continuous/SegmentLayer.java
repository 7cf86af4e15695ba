/*
 * Draws one straight segment between two model points with a fixed color and a butt-capped stroke.
 * It restores the caller's stroke afterwards. describe returns the label, split on commas by
 * HtmlUtil, when the mouse's model position lies within the segment's x span and near the start
 * point's height.
 */
package chart.ui.continuous;

import app.ui.continuous.event.TransformedMouseEvent;
import app.util.HtmlUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class SegmentLayer extends Layer
{
	private final Point2D start, end ;
	private final Color color ;
	private final Stroke stroke ;
	private final String label ;
	
	/**
	 * Without a label, describe hands HtmlUtil a null label whenever the pointer is over the
	 * segment.
	 */
	public SegmentLayer(final double x0, final double y0, final double x1, final double y1, final Color color, final float lineWidth)
	{ this(x0, y0, x1, y1, color, lineWidth, null) ;}
	public SegmentLayer(final double x0, final double y0, final double x1, final double y1, final Color color, final float lineWidth, final String label)
	{
		start = new Point2D.Double(x0, y0) ;
		end = new Point2D.Double(x1, y1) ;
		this.color = color ;
		this.stroke = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER) ;
		this.label = label ;
	}
	
	@Override public void draw(final Graphics2D g, final AffineTransform transform, final Rectangle clipBounds, final Rectangle componentBounds)
	{
		final Point2D s = transform.transform(start, null) ;
		final Point2D e = transform.transform(end, null) ;
		
		final GeneralPath gp = new GeneralPath() ;
		// Endpoints are rounded to whole pixels before drawing.
		gp.moveTo(Math.round((float)s.getX()), Math.round((float)s.getY())) ;
		gp.lineTo(Math.round((float)e.getX()), Math.round((float)e.getY())) ;
		g.setColor(color) ;
		// The previous stroke is saved and put back so later drawing on the same Graphics2D keeps
		// its own line width.
		final Stroke oldStroke = g.getStroke() ;
		g.setStroke(stroke) ;
		g.draw(gp) ;
		g.setStroke(oldStroke) ;
	}
	@Override public String describe(TransformedMouseEvent event)
	{
		final double transformedX = event.getTransformedX() ;
		final double transformedY = event.getTransformedY() ;
		final Rectangle2D modelBounds = ((DiagramPanel)event.getComponent()).getRange().getModelBounds() ;
		// The x test needs start.getX() <= end.getX(), and only start's y is compared, as a
		// fraction of the model height. With a height of 50, the pointer must be within 1 unit
		// vertically.
		if (start.getX() <= transformedX && transformedX <= end.getX() && Math.abs((transformedY - start.getY()) / modelBounds.getHeight()) < 0.02)
			return HtmlUtil.splitToHtml(label, ",") ;
		return null ;
	}
}
