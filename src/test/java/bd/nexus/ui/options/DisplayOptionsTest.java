/*
 * Checks DisplayOptions' scatter limits and classification colours. The lower limit may never pass
 * the upper one. Copy number mode swaps both limits to a linear range and fires change events
 * whose listeners already see the new range. Each test builds its own DisplayOptions.
 */
package bd.nexus.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import chart.ui.continuous.BoundedRange;

import java.awt.Color;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;

public class DisplayOptionsTest {

	@Test
	public void scatterLimitsKeepTheirOrder() {
		DisplayOptions options = new DisplayOptions();
		// The default lower limit is -3, as the toggle test shows, so lowering the upper limit to
		// -3 is allowed. A lower limit of -2 would then sit above it and is refused with an
		// IllegalArgumentException, leaving the lower limit at -3.
		options.getScatterMax().setValue(-3.0);
		assertEquals(-3.0, options.getScatterMaxValue(), 0.0);
		try {
			options.getScatterMin().setValue(-2.0);
			fail("the lower limit may not pass the upper one");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(-3.0, options.getScatterMinValue(), 0.0);
	}

	@Test
	public void copyNumberModeSwitchesToTheLinearLimitsAndNotifies() {
		DisplayOptions options = new DisplayOptions();
		final AtomicInteger changes = new AtomicInteger();
		options.getScatterMin().addListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				changes.incrementAndGet();
			}
		});
		// Outside copy number mode there is no scatter range. Each toggle fires the lower limit's
		// listener once: the first toggle sets the limits to 0 and 8 with a range, and the second
		// brings back -3.
		assertNull(options.getScatterRange());

		options.toggleProbeValuesCn();
		assertTrue(options.isProbeValuesCn());
		assertEquals(0.0, options.getScatterMinValue(), 0.0);
		assertEquals(8.0, options.getScatterMaxValue(), 0.0);
		assertNotNull(options.getScatterRange());
		assertEquals(1, changes.get());

		options.toggleProbeValuesCn();
		assertFalse(options.isProbeValuesCn());
		assertEquals(-3.0, options.getScatterMinValue(), 0.0);
		assertEquals(2, changes.get());
	}

	@Test
	public void listenersOfTheScatterLimitsSeeTheNewMode() {
		final DisplayOptions options = new DisplayOptions();
		final BoundedRange[] seen = new BoundedRange[1];
		// The listener reads getScatterRange while it handles the event, so the mode and the range
		// must already be updated before the limits notify; the upper bound 8 proves the listener
		// saw the new range.
		options.getScatterMax().addListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				seen[0] = options.getScatterRange();
			}
		});

		options.toggleProbeValuesCn();
		assertNotNull(seen[0]);
		assertEquals(8.0, seen[0].getUpper(), 0.0);
	}

	@Test
	public void theShippedClassificationTermsHaveTheirColours() {
		// read from callkeywords.txt of the working folder, as the drill-down's Classification choices are
		Map<String, Color> colors = new DisplayOptions().getCallClassificationColors();
		assertFalse(colors.isEmpty());
		assertFalse(colors.toString(), colors.containsValue(Color.black));
	}
}
