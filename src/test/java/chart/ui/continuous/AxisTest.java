/*
 * Checks the axis pieces of the continuous chart. TickGenerator places labelled ticks on round
 * steps for a given pixel length. The labelled and tick axes map a mouse position through the
 * model-to-screen transform to the row or column under it. Each axis gets a row count and a label
 * function, and describe returns null off the axis.
 */
package chart.ui.continuous;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.ui.continuous.event.TransformedMouseEvent;

import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import javax.swing.JPanel;

import org.junit.Test;

public class AxisTest {

	@Test
	public void ticksFallOnNiceSteps() {
		// 500 pixels with a tick every 50 asks for ten steps over 0..100
		TickGenerator.TickSet ticks = new TickGenerator(50).generate(100, 0, 500);
		// The range is passed high to low, yet the eleven ticks run from 0 up to 100 in steps of
		// 10, so the second tick sits at 10.
		assertEquals(11, ticks.center.length);
		assertEquals(10.0, ticks.center[1], 1e-9);
		assertEquals("0", ticks.labels[0]);
		assertEquals("100", ticks.labels[10]);

		// The second constructor argument formats labels in megabases. Over 0 to 1e8, the second
		// label is 10 Mb, so the step is 1e7.
		TickGenerator.TickSet mb = new TickGenerator(50, true).generate(0, 1e8, 500);
		assertEquals("10 Mb", mb.labels[1]);

		// An empty range, here 5 to 5, gives no ticks.
		assertEquals(0, new TickGenerator(50).generate(5, 5, 500).center.length);
	}

	@Test
	public void labelledAxisNamesTheRowUnderTheMouse() {
		LabelledAxis axis = new LabelledAxis() {
			@Override
			protected int rowCount() {
				return 3;
			}

			@Override
			protected String labelFor(int row) {
				return "row" + row;
			}
		};
		// ten pixels per row
		AffineTransform t = AffineTransform.getScaleInstance(1, 10);
		// At ten pixels per row, y = 29 maps to 2.9, which is inside row 2. y = -5 and y = 30 map
		// to -0.5 and 3.0, both outside rows 0 to 2.
		assertEquals("row2", axis.describe(at(0, 29, t)));
		assertNull(axis.describe(at(0, -5, t)));
		assertNull(axis.describe(at(0, 30, t)));
		// The bounds are in model units, so three rows give a height of 3.
		assertEquals(3.0, axis.getBounds().getHeight(), 0);
	}

	@Test
	public void tickAxisNamesTheColumnUnderTheMouse() {
		TickAxis axis = new TickAxis() {
			@Override
			protected int rowCount() {
				return 2;
			}

			@Override
			protected String labelFor(int i) {
				return "col" + i;
			}
		};
		AffineTransform t = AffineTransform.getScaleInstance(10, 1);
		// x = 15 maps to 1.5, inside column 1, and x = -1 falls before column 0. The bounds span
		// two columns across and one unit down.
		assertEquals("col1", axis.describe(at(15, 0, t)));
		assertNull(axis.describe(at(-1, 0, t)));
		assertArrayEquals(new double[] { 0, 0, 2, 1 }, new double[] { axis.getBounds().getX(),
				axis.getBounds().getY(), axis.getBounds().getWidth(), axis.getBounds().getHeight() }, 0);
	}

	private static TransformedMouseEvent at(int x, int y, AffineTransform t) {
		return new TransformedMouseEvent(new MouseEvent(new JPanel(), MouseEvent.MOUSE_MOVED, 0L, 0, x, y, 0, false), t);
	}
}
