/*
 * Checks BoundedRange, which keeps a value and an upper end inside a minimum and a maximum, and
 * ScaledRangeModel, which presents such a range as integer pixel positions for scrolling.
 */
package chart.ui.continuous;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class BoundedRangeTest {

	@Test(expected = IllegalArgumentException.class)
	public void rejectsRangesOutOfOrder() {
		// A value of 5 above an upper end of 4 is rejected.
		new BoundedRange(0, 5, 4, 10);
	}

	@Test
	public void upperWithinRoundingIsClampedAndRepeatsAreSilent() {
		BoundedRange range = new BoundedRange(0, 10, 20, 100);
		AtomicInteger events = new AtomicInteger();
		range.addListener(e -> events.incrementAndGet());

		// 100.000005 lies within the rounding tolerance, so it is clamped to 100 and fires one
		// event. Setting the value to the 10 it already holds fires none.
		range.setUpper(100.000005);
		assertEquals(100.0, range.getUpper(), 0);
		range.setValue(10);
		assertEquals(1, events.get());
	}

	@Test(expected = IllegalArgumentException.class)
	public void upperBeyondTheToleranceIsRejected() {
		new BoundedRange(0, 10, 20, 100).setUpper(100.1);
	}

	/** The scroll model maps the range onto pixels and moves the value while keeping the extent. */
	@Test
	public void scaledModelScrollsInPixels() {
		BoundedRange range = new BoundedRange(0, 2.5, 5, 10);
		ScaledRangeModel model = new ScaledRangeModel(range, 100);
		// With 100 pixels over 0 to 10, value 2.5 maps to 25, and the extent, 5 - 2.5, also maps
		// to 25.
		assertEquals(25, model.getValue());
		assertEquals(25, model.getExtent());

		// Pixel 90 would mean a value of 9.0 and an end at 11.5, so the value is held at 7.5 and
		// the extent of 2.5 ends exactly at 10.
		model.setValue(90);
		// the value stops where value plus extent reaches the maximum
		assertEquals(7.5, range.getValue(), 1e-9);
		assertEquals(10.0, range.getUpper(), 1e-9);
	}
}
