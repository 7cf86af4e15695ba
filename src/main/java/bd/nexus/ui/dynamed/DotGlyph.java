package bd.nexus.ui.dynamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

/**
 * Renders a dot for a single probe that is too narrow for a range bar
 * and extends past the bounds of its bucket.
 *
 */
class DotGlyph extends ShapeMark {
	
	private final double cx;
	private final double cy;
	private final String label;
	
	/**
	 * Creates a dot glyph for a single probe.
	 *
	 * @param color Marker color
	 * @param cx    X-coordinate of the dot center
	 * @param cy    Y-coordinate of the dot center
	 * @param label Hover text label
	 */
	DotGlyph(Color color, double cx, double cy, String label) {
		super(color);
		this.cx = cx;
		this.cy = cy;
		this.label = label;
	}

	@Override
	void paintShape(Graphics2D g, Ellipse2D.Double dot, Line2D.Double line) {
		super.applyColor(g);
		// Places the dot's corner 2 px up and left of (cx, cy), which centres a dot 4 px wide.
		dot.x = cx - 2.0d;
		dot.y = cy - 2.0d;
		g.fill(dot);
	}

	@Override
	String labelAt(int mx, int my) {
		double dx = mx - cx, dy = my - cy;
		// Compares the squared distance with 4, so only points strictly within a 2 px radius hit,
		// with no square root needed.
		return (dx * dx + dy * dy < 4.0d) ? label : null;
	}
}
