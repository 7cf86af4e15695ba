/*
 * Draws a LineSegment into an in-memory image and reads pixels back to see that the line runs
 * across the whole drawing bounds. Also checks that a SelectableView shows only its selected
 * element's bounds and announces a selection only when it changes.
 */
package chart.ui.continuous;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class LayersTest {

	@Test
	public void lineSegmentRunsAcrossTheWholeBounds() {
		// A fresh TYPE_INT_RGB image is all black, so any pixel the line misses reads as BLACK.
		BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// two close points only fix the direction of the horizontal line
		new LineSegment(8, 5, 9, 5, Color.RED, LineSegment.SOLID).draw(g, new AffineTransform(),
				new Rectangle(0, 0, 20, 10), new Rectangle(0, 0, 20, 10));
		g.dispose();

		// The points sit at x 8 and 9, yet both edge columns 0 and 19 of row 5 are red, while row
		// 4 above stays black.
		assertEquals(Color.RED.getRGB(), image.getRGB(0, 5));
		assertEquals(Color.RED.getRGB(), image.getRGB(19, 5));
		assertEquals(Color.BLACK.getRGB(), image.getRGB(0, 4));
	}

	@Test(expected = IllegalArgumentException.class)
	public void lineSegmentNeedsTwoPoints() {
		// Two equal points give no direction, so construction is refused.
		new LineSegment(1, 1, 1, 1, Color.RED);
	}

	@Test
	public void selectableViewShowsTheSelectedElementOnly() {
		Map<String, ChartElement> views = new LinkedHashMap<String, ChartElement>();
		BoundsOnlyElement small = new BoundsOnlyElement(new Rectangle2D.Double(0, 0, 1, 1));
		BoundsOnlyElement wide = new BoundsOnlyElement(new Rectangle2D.Double(0, 0, 5, 1));
		views.put("small", small);
		views.put("wide", wide);
		// The LinkedHashMap keeps insertion order, and the first check shows the view starts on
		// the first key, "small".
		SelectableView<String, ChartElement> view = new SelectableView<String, ChartElement>(views);
		AtomicInteger changes = new AtomicInteger();
		view.addListener(e -> changes.incrementAndGet());

		assertEquals(1.0, view.getBounds().getWidth(), 0);
		view.select("wide");
		assertEquals(5.0, view.getBounds().getWidth(), 0);
		// Selecting the key already shown fires nothing, so the one event counted came from the
		// first switch.
		view.select("wide");
		assertEquals(1, changes.get());
	}
}
