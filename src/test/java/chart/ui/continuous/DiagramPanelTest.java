/*
 * Checks CompositeChart and DiagramPanel with Probe layers, whose bounds are fixed and whose
 * descriptions report the model x they are asked about. The tests cover how a composite joins its
 * layers' bounds and forwards their change events, how panel clicks and tooltips are turned into
 * model coordinates, printing at a printer's scale, and a bound model taking the place of one edge
 * of the layer bounds.
 */
package chart.ui.continuous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.ui.BoundedDoubleModel;
import app.ui.continuous.event.ContinuousEvent;
import app.ui.continuous.event.TransformedMouseAdapter;
import app.ui.continuous.event.TransformedMouseEvent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DiagramPanelTest {

	/** A layer with fixed bounds that names the x it is asked about. */
	static class Probe extends Layer {
		final Rectangle2D bounds;
		final String name;

		Probe(Rectangle2D bounds, String name) {
			this.bounds = bounds;
			this.name = name;
		}

		@Override
		public Rectangle2D getBounds() {
			return bounds;
		}

		@Override
		public void draw(Graphics2D g, AffineTransform t, Rectangle clip, Rectangle bounds) {
		}

		@Override
		public String describe(TransformedMouseEvent e) {
			// Floors the model x, so a click at 4.5 is described as "probe:4"; a null name makes
			// the layer describe nothing.
			return name == null ? null : name + ":" + (int) Math.floor(e.getTransformedX());
		}

		/**
		 * Exposes the protected fireChanged so a test can raise a change in a single layer.
		 */
		void change(boolean consumed) {
			fireChanged(consumed);
		}
	}

	@Test
	public void compositeJoinsBoundsAndAsksTheFrontLayerFirst() {
		Probe back = new Probe(new Rectangle2D.Double(0, 0, 1, 1), "back");
		// A layer with null bounds adds nothing when the bounds are joined; a composite made only
		// of such layers has null bounds.
		Probe empty = new Probe(null, null);
		Probe front = new Probe(new Rectangle2D.Double(2, -1, 1, 1), "front");
		CompositeChart chart = new CompositeChart(back, empty, front);

		// The union of x 0..1, y 0..1 and x 2..3, y -1..0 spans x 0..3 and y -1..1, so the result
		// has width 3 and height 2.
		assertEquals(new Rectangle2D.Double(0, -1, 3, 2), chart.getBounds());
		assertNull(new CompositeChart(empty).getBounds());

		List<ContinuousEvent> events = new ArrayList<ContinuousEvent>();
		chart.addListener(events::add);
		// A change in any layer is fired again by the composite, with the composite as source and
		// the consumed flag unchanged.
		empty.change(true);
		assertEquals(1, events.size());
		assertSame(chart, events.get(0).getSource());
		assertEquals(true, events.get(0).isConsumed());
	}

	@Test
	public void mouseEventsAndToolTipsUseTheModelCoordinates() {
		DiagramPanel panel = new DiagramPanel(new Probe(new Rectangle2D.Double(0, 0, 10, 10), "probe"), false, false);
		// fit model 0..10 onto pixels 0..100
		panel.getRange().zoomTo(new Rectangle(0, 0, 100, 100), 1, 1, true);

		final List<Double> clicks = new ArrayList<Double>();
		panel.addListener(new TransformedMouseAdapter() {
			@Override
			public void onClick(TransformedMouseEvent e) {
				clicks.add(e.getTransformedX());
			}
		});
		// Pixel x 45 maps to 45 / 100 * 10 = 4.5 in the model under the fitted range.
		MouseEvent click = new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0L, 0, 45, 5, 1, false);
		panel.dispatchEvent(click);

		assertEquals(1, clicks.size());
		assertEquals(4.5, clicks.get(0), 1e-9);
		assertEquals("probe:4", panel.getToolTipText(click));
		// A tooltip provider, once set, takes the place of the layer's description.
		panel.setTooltipProvider(e -> "provided");
		assertEquals("provided", panel.getToolTipText(click));
	}

	@Test
	public void printingDrawsTheContentAtThePrintersScale() {
		// a bar half a pixel wide: no pixel on the screen, one pixel printed at twice the size
		Probe bar = new Probe(new Rectangle2D.Double(0, 0, 10, 10), null) {
			@Override
			public void draw(Graphics2D g, AffineTransform t, Rectangle clip, Rectangle bounds) {
				g.setColor(Color.RED);
				// Drawn in the panel's own coordinates: x 10 to 10.5 and y 10 to 20.
				g.fill(new Rectangle2D.Double(10, 10, 0.5, 10));
			}
		};
		DiagramPanel panel = new DiagramPanel(bar) {
			// the image a panel on the screen gets for its buffer
			@Override
			public Image createImage(int width, int height) {
				return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			}
		};
		panel.setBackground(Color.WHITE);
		panel.setSize(40, 40);
		BufferedImage page = new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		// Under a scale of 2 the 40 by 40 panel fills the 80 by 80 page, and the bar covers page x
		// 20 to 21.
		g.scale(2, 2);
		panel.print(g);
		g.dispose();

		// Page pixel (20, 30) maps back to panel point (10, 15), which lies inside the bar.
		assertEquals(Color.RED.getRGB(), page.getRGB(20, 30));
	}

	@Test
	public void boundModelsOverrideSingleEdges() {
		DiagramPanel panel = new DiagramPanel(new Probe(new Rectangle2D.Double(0, 0, 10, 4), null));
		// A minimum-x value of 2 replaces only the left edge: x runs from 2 to 10 (width 8), while
		// y stays at 0..4.
		panel.setMinXModel(new BoundedDoubleModel(2.0, 0.0, 10.0));
		assertEquals(new Rectangle2D.Double(2, 0, 8, 4), panel.getModelBounds());
	}
}
