/*
 * A layer that draws the whole straight line through two model points, clipped to the outer
 * bounds, in a solid, dotted or dashed stroke. Both points are transformed to device space first.
 * Horizontal and vertical lines span the bounds directly; any other line is cut where it crosses
 * the bounds' edges.
 */
package chart.ui.continuous;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Arrays;

public class LineSegment extends Layer {
	
	public static final int SOLID = 0;
	public static final int DOTTED = 1;
	public static final int DASHED = 2;
    /**
     * The dotted pattern draws 1 pixel on and 1 off; the dashed pattern draws 5 on and 5 off.
     */
    private static final Stroke dottedStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1f, new float[]{1,1}, 0f);
    private static final Stroke dashedStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1f, new float[]{5,5}, 0f);
    private static final Stroke solidStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
	private Stroke stroke;

	private Point2D.Double start;
	private Point2D.Double end;
	Color color;

	public LineSegment(double leftX, double leftY, double rightX, double rightY, Color color, int style) {
		// Two identical points give no direction for the line, so they are rejected.
		if (leftX == rightX && leftY == rightY)
			throw new IllegalArgumentException();
		this.start = new Point2D.Double(leftX, leftY);
		this.end = new Point2D.Double(rightX, rightY);
		this.color = color;
		// Any style other than DOTTED or DASHED gives a solid line.
		this.stroke = style == DOTTED ? dottedStroke : (style == DASHED ? dashedStroke : solidStroke);
	}
	
	public LineSegment(double leftX, double leftY, double rightX, double rightY, Color color) {
		// Without a style argument, the line is dotted.
		this(leftX, leftY, rightX, rightY, color, DOTTED);
	}

	@Override
	public void draw(Graphics2D graphics, AffineTransform transform, Rectangle clipBounds, Rectangle outerBounds) {
		
		Point2D start = transform.transform(this.start, null);
		Point2D end = transform.transform(this.end, null);
		
		double deltaX = end.getX() - start.getX();
		double deltaY = end.getY() - start.getY();
		
		// A transform can map two distinct points onto one, for example under a zero scale;
		// nothing is drawn then.
		if (deltaX == 0 && deltaY == 0)
			return;
		double startX;
		double startY;
		double endX;
		double endY;
		if (deltaX == 0) {
			startX = start.getX();
			startY = outerBounds.y;
			endX = startX;
			endY = outerBounds.y + outerBounds.height;
		}
		else if (deltaY == 0) {
			startX = outerBounds.x;
			startY = start.getY();
			endX = outerBounds.x + outerBounds.width;
			endY = start.getY();
		}
		else {
			// line parameters at the four bound edges; the middle two give the visible part
			double[] fractions = new double[4];
			fractions[0] = (outerBounds.x - start.getX()) / deltaX;
			fractions[1] = (outerBounds.y - start.getY()) / deltaY;
			fractions[2] = (outerBounds.x + outerBounds.width - start.getX()) / deltaX;
			fractions[3] = (outerBounds.y + outerBounds.height - start.getY()) / deltaY;
			// Example: start (0,0), end (10,10) in bounds x 0, y 0, width 100, height 50. The
			// fractions are 0, 0, 10 and 5, which sort to [0, 0, 5, 10]. The middle two, 0 and 5,
			// give the line from (0,0) to (50,50).
			Arrays.sort(fractions);
			startX = start.getX() + fractions[1] * deltaX;
			startY = start.getY() + fractions[1] * deltaY;
			endX = start.getX() + fractions[2] * deltaX;
			endY = start.getY() + fractions[2] * deltaY;
		}
		
		GeneralPath path = new GeneralPath();
		// The end points are rounded to whole pixels.
		path.moveTo(Math.round((float)startX), Math.round((float)startY));
		path.lineTo(Math.round((float)endX), Math.round((float)endY));
		
		graphics.setColor(color);
		// The stroke is put back so later drawing on the same graphics is not affected; the color
		// is not put back.
		Stroke originalStroke = graphics.getStroke();
		graphics.setStroke(stroke);
		graphics.draw(path);
		graphics.setStroke(originalStroke);
	}

}
