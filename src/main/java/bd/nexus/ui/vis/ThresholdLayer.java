/*
 * Parses a sample's threshold strings into numeric levels once at construction, then draws each
 * level as a gray line. Each line runs from the entry's start to its end at that data-space y, so
 * each chromosome entry gets the same set of lines.
 */
package bd.nexus.ui.vis;

import nexus.data.BuildSource;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Map;

/**
 * Draws a sample's thresholds (such as "Homozygous Low" and "Homozygous High") as horizontal lines
 * across every chromosome.
 */
public class ThresholdLayer extends Renderer {

	private final double[] levels;

	/**
	 * Every value of the map must be a number.
	 */
	public ThresholdLayer(BuildSource source, Map<String, String> thresholds) {
		super(source);
		// Levels follow the map's value order, which doesn't affect drawing; a value that isn't a
		// number makes parseDouble throw NumberFormatException out of the constructor.
		levels = new double[thresholds.size()];
		int i = 0;
		for (String value : thresholds.values()) {
			levels[i++] = Double.parseDouble(value);
		}
	}

	@Override
	protected void drawEntry(Graphics2D g, AffineTransform xform, Rectangle bounds, Rectangle clip,
			String chrom, double start, double end) {
		g.setColor(Color.GRAY);
		for (double level : levels) {
			Point2D from = xform.transform(new Point2D.Double(start, level), null);
			Point2D to = xform.transform(new Point2D.Double(end, level), null);
			g.draw(new Line2D.Double(from, to));
		}
	}
}
