/*
 * A chart element that fills one fixed shape in one color, mapped through the transform passed to
 * draw. It reports no bounds and no description, and it ignores listeners.
 */
package chart.ui.continuous;

import app.ui.continuous.event.ContinuousEventListener;
import app.ui.continuous.event.TransformedMouseEvent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

public class FilledShape implements ChartElement {
	
	Shape shape;
	Color color = Color.orange;

	public FilledShape(Shape shape, Color color) {
		super();
		// A null shape or color is rejected here, so draw never meets a null.
		if (shape == null)
			throw new IllegalArgumentException();
		if (color == null)
			throw new IllegalArgumentException();
		this.shape = shape;
        this.color = color;
	}
	
	@Override
	public Rectangle2D getBounds() {
		return null;
	}

	@Override
	public void draw(Graphics2D graphics, AffineTransform transform,
			Rectangle clipBounds, Rectangle outerBounds) {
		        
        graphics.setColor(color);
        
        // The shape is copied into a path and transformed into device coordinates; the stored
        // shape is left unchanged.
        GeneralPath path = new GeneralPath(shape);
        	graphics.fill(path.createTransformedShape(transform));
	}

	@Override
	public void removeListener(ContinuousEventListener listener) {
	}

	@Override
	public String describe(TransformedMouseEvent event) {
		return null;
	}

	@Override
	public void addListener(ContinuousEventListener listener) {
	}

}
