/*
 * Checks how GradientColorMap steps colours around a centre value. The centre gives the middle
 * colour and NaN gives the fourth colour. Values either side blend toward the end colours and stop
 * at a last step beyond the range.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.junit.Test;

public class GradientColorMapTest {

	// The heat maps' scale: values in standard deviations around the mean, two either way.
	private final GradientColorMap map = new GradientColorMap(Color.BLUE, Color.BLACK, Color.RED, Color.WHITE, 10, 2, 2);

	@Test
	public void valuesAroundTheMeanRunFromTheCentreToEitherEnd() {
		assertEquals(Color.BLACK, map.colorFor(10));
		assertEquals(Color.WHITE, map.colorFor(Double.NaN));
		// One deviation up is half way to the maximum colour, one down half way to the minimum.
		assertEquals(new Color(128, 0, 0), map.colorFor(12));
		assertEquals(new Color(0, 0, 128), map.colorFor(8));
		// Beyond the range the colour stays at the last step.
		assertEquals(new Color(254, 0, 0), map.colorFor(14));
		assertEquals(map.colorFor(14), map.colorFor(1000));
		assertEquals(new Color(0, 0, 254), map.colorFor(-1000));
	}
}
