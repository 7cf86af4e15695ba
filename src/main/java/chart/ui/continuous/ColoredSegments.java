/*
 * A background layer that fills the clip area with one color and then draws a line in a chosen
 * stroke style at each position set by setSegments.
 */
package chart.ui.continuous;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

public class ColoredSegments extends Layer {

	private Color color;
	private int style;
	private ArrayList<LineSegment> segments;
	
	public ColoredSegments(Color color) {
		this.color = color;
		this.style = LineSegment.SOLID;
	}
	
	public ColoredSegments(Color color, int style) {
		this.color = color;
		this.style = style;
	}

	@Override
	public void draw(Graphics2D graphics, AffineTransform transform, Rectangle clipBounds, Rectangle outerBounds) {
		graphics.setColor(color);
		graphics.fillRect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);

		if (segments != null) {
			for (int i = 0; i < segments.size(); i++) {
				LineSegment segment = segments.get(i);
				segment.draw(graphics, transform, clipBounds, outerBounds);
			}
		}
	}
	
	/**
	 * colors needs at least as many entries as positions, since index i pairs them; each call
	 * replaces the previous segments. The offset is subtracted, so position 12.5 with offset 2.5
	 * gives a line at x 10.
	 */
	public void setSegments(ArrayList<Double> positions, ArrayList<Color> colors, double offset) {
		int count = positions.size();
		this.segments = new ArrayList<LineSegment>(count);
		for (int i = 0; i < count; i++) {
			double position = positions.get(i) - offset;
			// The segment runs from y 0 to 10. If it is still vertical after the transform,
			// LineSegment stretches it over the full height of the outer bounds.
			LineSegment segment = new LineSegment(position, 0, position, 10, colors.get(i), style);
			segments.add(segment);
		}
	}

}
