/*
 * A layer that draws the outline of a shape. In transformed mode the shape goes through the full
 * transform. Otherwise it is only translated to the transformed offset, so it keeps its own pixel
 * size.
 */
package chart.ui.continuous;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class ShapeOutline extends Layer {

	Shape shape;
	Color color = Color.orange;
	Point2D offset = new Point2D.Double();
	boolean transformed = true;

	public ShapeOutline(Shape shape, Color color, boolean transformed) {
		super();
		this.shape = shape;
		this.color = color;
		this.transformed = transformed;
	}
	
	public ShapeOutline(Shape shape, Color color) {
		this(shape, color, true);
	}
	
	/**
	 * The shape is left null, so draw does nothing until setShape is called; the color stays
	 * orange and the offset stays at the origin.
	 */
	public ShapeOutline() {
		super();
	}

	public void setOffset(Point2D newOffset) {
		offset = newOffset;
	}

	public void setColor(Color newColor) {
		color = newColor;
	}
	
	public void setShape(Shape newShape) {
		shape = newShape;
	}
	
	public Shape getShape() {
		return shape;
	}

	@Override
	public void draw(Graphics2D graphics, AffineTransform transform,
			Rectangle clipBounds, Rectangle outerBounds) {

		if (shape != null) {
			graphics.setColor(color);
			GeneralPath path = new GeneralPath(shape);
			Shape outline;
			if (transformed)
				outline = path.createTransformedShape(transform);
			else {
				// Example: under a pure scale of 10, offset (2,3) maps to (20,30), and the shape
				// is drawn in pixel units starting there.
				Point2D trans = transform.transform(offset, null);
				AffineTransform at = AffineTransform.getTranslateInstance(trans.getX(), trans.getY());
				outline = path.createTransformedShape(at);
			}
			graphics.draw(outline);
		}
	}
	
	/**
	 * Turns on full-transform mode, the mode the two-argument constructor and the no-argument
	 * constructor already start in.
	 */
	public void enableTransform() {
		transformed = true;
	}

	@Override
	public Rectangle2D getBounds() {
		// The bounds are in the shape's own coordinates, ignoring both the offset and the
		// transform.
		if (shape == null)
			return null;
		else
			return shape.getBounds2D();
	}
	
}
