package bd.nexus.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;

public class DisplayOptionsTest {

	@Test
	public void scatterLimitsKeepTheirOrder() {
		DisplayOptions options = new DisplayOptions();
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
	public void resetRestoresTheDefaultsInPlace() {
		DisplayOptions options = new DisplayOptions();
		Map<String, Color> base = new LinkedHashMap<String, Color>();
		base.put(DisplayOptions.probeColorKey, Color.gray);
		options.setBaseColors(base);
		options.getDrillDownColors().put(DisplayOptions.probeColorKey, Color.red);
		options.getSmoothing().setValue(3.0);
		options.toggleProbeValuesCn();
		final AtomicInteger changes = new AtomicInteger();
		options.getSmoothing().addListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				changes.incrementAndGet();
			}
		});

		options.reset();
		assertEquals(8.0, options.getSmoothing().getValue(), 0.0);
		assertEquals(1, changes.get());
		assertFalse(options.isProbeValuesCn());
		assertEquals(-3.0, options.getScatterMinValue(), 0.0);
		assertEquals(Color.gray, options.getDrillDownColor(DisplayOptions.probeColorKey));
	}
}
