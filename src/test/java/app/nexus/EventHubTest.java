/*
 * Checks that EventHub delivers an event only to the listeners registered for that event's type,
 * in the order they were added and without removed ones, and that it refuses listeners for types
 * it was not built with. Delivery happens on the AWT event thread, so the test waits on that
 * thread before reading the log.
 */
package app.nexus;

import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;

public class EventHubTest {

	/**
	 * Each recorder appends its own name to the shared log when it hears an event, so the log
	 * shows both which listeners ran and in what order.
	 */
	private static ChangeListener recorder(final List<String> log, final String name) {
		return new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				log.add(name);
			}
		};
	}

	@Test
	public void anEventReachesOnlyTheListenersOfItsTypeInOrder() throws Exception {
		final List<String> log = new ArrayList<String>();
		// The hub knows only types 0 and 1; the registrations below use both, and the failing test
		// uses type 2.
		EventHub hub = new EventHub(0, 1);
		ChangeListener removed = recorder(log, "removed");
		hub.addListener(recorder(log, "closing"), 0);
		hub.addListener(recorder(log, "opened-a"), 1);
		hub.addListener(removed, 1);
		hub.addListener(recorder(log, "opened-b"), 1);
		// The middle listener of type 1 is removed, so firing type 1 must skip it while keeping
		// the other two in their order.
		hub.removeListener(removed, 1);

		hub.fireEvent(1);
		// Type 7 has no listeners, so this call must add nothing to the log; the size check of 2
		// below depends on that.
		hub.fireEventLater(7);
		// Both fire calls post to the event thread from here; an empty task queued after them
		// returns once they ran.
		EventQueue.invokeAndWait(new Runnable() {
			@Override
			public void run() {
			}
		});

		assertEquals(2, log.size());
		assertEquals("opened-a", log.get(0));
		assertEquals("opened-b", log.get(1));
	}

	/**
	 * Type 2 was not among the hub's types, so adding a listener for it must throw.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void addingForAnUnknownTypeFails() {
		new EventHub(0, 1).addListener(recorder(new ArrayList<String>(), "x"), 2);
	}
}
