/*
 * Checks the hover text of ContinuousPlot. describe lists nearby points as HTML lines of position
 * and value, stops after ten with a count of the rest, and returns null outside the area given to
 * draw. The test plot draws no series and answers getSortedData with fixed positions and values,
 * so only the hover logic is exercised.
 */
package chart.ui.continuous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.ui.continuous.event.TransformedMouseEvent;
import app.util.Triple;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.junit.Test;

public class ContinuousPlotTest {

	/** Probes at positions 3..6 of a chromosome, as the drill-down probe plot lists them. */
	private static ContinuousPlot probes(final int[] ids, final float[] values) {
		// The third argument, 2.0, matches the two-pixel reach the tests expect.
		return new ContinuousPlot(false, false, 2.0) {
			@Override
			protected PlotData createSeries(AffineTransform modelToView) {
				PlotData data = new PlotData();
				data.xValues = new double[0];
				data.yValues = new double[0];
				return data;
			}

			@Override
			protected Triple<Integer, int[], float[]> getSortedData(double chartX) {
				// Rounding chartX gives the position nearest the mouse, which is returned together
				// with the fixed ids and values.
				return Triple.of((int) Math.round(chartX), ids, values);
			}
		};
	}

	private static TransformedMouseEvent at(int x, int y, AffineTransform toScreen) {
		return new TransformedMouseEvent(new MouseEvent(new JPanel(), MouseEvent.MOUSE_MOVED, 0L, 0, x, y, 0, false), toScreen);
	}

	@Test
	public void describesThePointsWithinTwoPixelsOfTheMouse() {
		ContinuousPlot plot = probes(new int[] { 3, 4, 5, 6 }, new float[] { 5.0f, 5.1f, 4.9f, 5.0f });
		// ten pixels a unit, y upwards, on a 100 pixel square
		AffineTransform toScreen = new AffineTransform(10, 0, 0, -10, 0, 100);
		Graphics2D g = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB).createGraphics();
		plot.draw(g, toScreen, new Rectangle(0, 0, 100, 100), new Rectangle(0, 0, 100, 100));
		g.dispose();

		assertEquals("<html>4.0000 = 5.1000<br>5.0000 = 4.9000<br></html>", plot.describe(at(50, 50, toScreen)));
		// Nothing near in height, and nothing outside the drawn area.
		assertNull(plot.describe(at(50, 20, toScreen)));
		assertNull(plot.describe(at(50, 120, toScreen)));
	}

	@Test
	public void listsTenPointsAndCountsTheRest() {
		int[] ids = new int[14];
		float[] values = new float[14];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = 40 + i;
			values[i] = 50;
		}
		ContinuousPlot plot = probes(ids, values);
		// a tenth of a pixel a unit: the two pixels around the mouse span forty units
		AffineTransform toScreen = new AffineTransform(0.1, 0, 0, -0.1, 0, 10);
		Graphics2D g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB).createGraphics();
		plot.draw(g, toScreen, new Rectangle(0, 0, 10, 10), new Rectangle(0, 0, 10, 10));
		g.dispose();

		String text = plot.describe(at(5, 5, toScreen));
		// Each of the ten listed points ends in a br tag, so splitting yields eleven pieces
		// including the closing count line. 14 points minus the 10 listed leaves 4 more.
		assertEquals(10, text.split("<br>").length - 1);
		assertEquals(true, text.endsWith("<br>and 4 more</html>"));
	}
}
