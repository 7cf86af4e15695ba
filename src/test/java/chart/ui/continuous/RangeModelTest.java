/*
 * Checks RangeModel, which maps model coordinates to a pixel area through a scale and an offset
 * per axis, fires change events, and shares axis ranges with other models through AxisLinker. The
 * tests trace worked numbers through zoomTo, panX and the inverse mappings toUnitX and toUnitY.
 */
package chart.ui.continuous;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RangeModelTest {

	/** The model bounds set on a y-inverted model are fitted to the pixel area, y pointing up. */
	@Test
	public void fitsModelBoundsToTheArea() {
		RangeModel model = new RangeModel(false, true);
		model.setModelBounds(new Rectangle2D.Double(0, 0, 10, 100));
		// Fitting 10 model units across 200 pixels gives an x scale of 200 / 10 = 20. Fitting 100
		// units on 100 pixels gives a y scale of 1. Both offsets are 0.
		model.zoomTo(new Rectangle(0, 0, 200, 100), 1, 1, true);

		assertEquals(20.0, model.getScaleX(), 1e-9);
		assertEquals(0.0, model.getOffsetX(), 1e-9);
		// model y 100 is the top pixel row, model y 0 the bottom
		assertEquals(0.0, model.getAffineTransform().transform(new Point2D.Double(0, 100), null).getY(), 1e-9);
		assertEquals(100.0, model.getAffineTransform().transform(new Point2D.Double(0, 0), null).getY(), 1e-9);
		// Pixel x 100 maps back to 100 / 20 = 5. Pixel row 50 is the middle of the area, so it is
		// model y 50 whichever way y runs.
		assertEquals(5.0, model.toUnitX(100), 1e-9);
		assertEquals(50.0, model.toUnitY(50), 1e-9);
		assertEquals(new Rectangle(0, 0, 200, 100), model.getBounds());
	}

	@Test
	public void notifiesOnlyOnChange() {
		RangeModel model = new RangeModel();
		AtomicInteger events = new AtomicInteger();
		model.addListener(e -> events.incrementAndGet());

		// The first pan changes the x range and fires once; repeating it leaves the range as it is
		// and fires nothing.
		model.panX(2, 4);
		model.panX(2, 4);
		assertEquals(1, events.get());
		// without the fire flag the mapping changes silently
		model.zoomTo(new Rectangle(0, 0, 50, 50), 1, 1, false);
		assertEquals(1, events.get());
		// After panX(2, 4) the x range is 2 wide, so fitting it on 50 pixels gives 50 / 2 = 25,
		// even though no event was sent.
		assertEquals(25.0, model.getScaleX(), 1e-9);
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsNegativeArea() {
		// A negative pixel width is rejected with IllegalArgumentException.
		new RangeModel().zoomTo(new Rectangle(0, 0, -1, 10), 1, 1, true);
	}

	/** Linked on x only, a pan of one model moves the x range of the other and leaves its y. */
	@Test
	public void axisLinkerCopiesTheLinkedAxis() {
		RangeModel a = new RangeModel();
		RangeModel b = new RangeModel();
		b.setModelBounds(new Rectangle2D.Double(0, 0, 1, 7));
		AxisLinker linker = new AxisLinker(a, true, false);
		linker.addChart(b);

		// panX(2, 5) gives a the x range 2..5. The linker copies it to b as x 2 and width 3, while
		// b keeps its own height of 7.
		a.panX(2, 5);

		Rectangle2D bounds = b.getModelBounds();
		assertEquals(2.0, bounds.getX(), 1e-9);
		assertEquals(3.0, bounds.getWidth(), 1e-9);
		assertEquals(7.0, bounds.getHeight(), 1e-9);
	}

}
