package bd.nexus.ui.dynamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

/**
 * Renders a horizontal range bar representing a single probe.
 * Used when a probe spans multiple pixels at the current zoom level.
 * Indicates the probe's location range and uses the probe's assigned color.
 *
 */
class RangeGlyph extends ShapeMark {

	private final double startX;
	private final double endX;
	private final double y;
	private final String label;

	/**
	 * Creates a range glyph for a single probe.
	 *
	 * @param color  Marker color
	 * @param startX Start of the probe range along the X-axis
	 * @param endX   End of the probe range along the X-axis
	 * @param y      Y-coordinate of the transformed value
	 * @param label  Mouse hover text label
	 */
	RangeGlyph(Color color, double startX, double endX, double y, String label) {
		super(color);
		this.startX = startX;
		this.endX   = endX;
		this.y      = y;
		this.label  = label;
	}
	
	@Override
	void paintShape(Graphics2D g, Ellipse2D.Double dot, Line2D.Double line) {
		super.applyColor(g);
		// Each end is inset by 2 px; renderSingle picks this glyph only for widths above 4 px, so
		// x1 stays below x2.
		line.x1 = startX + 2.0d;
		line.x2 = endX - 2.0d;
		line.y1 = line.y2 = y;
		g.draw(line);
	}
	
	@Override
	String labelAt(int mx, int my) {
		// The hover area covers the full, uninset range horizontally and ±2 px vertically, with
		// edges included.
		return (startX <= mx && mx <= endX && y - 2.0d <= my && my <= y + 2.0d) ? label : null;
	}
}
