/*
 * Pins down UiInvoker's event-thread behaviour. Called from the event thread, invokeLater runs its
 * task at once, while postLater queues it behind the current event. invokeAndWait hands a failure
 * thrown on the event thread back to the caller as the cause of a RuntimeException.
 */
package bd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import app.util.AppException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UiInvokerTest {

	@Test
	public void onTheEventThreadInvokeLaterRunsAtOnceAndPostLaterQueues() {
		final List<String> order = new ArrayList<String>();
		UiInvoker.invokeAndWait(() -> {
			UiInvoker.postLater(() -> order.add("posted"));
			UiInvoker.invokeLater(() -> order.add("invoked"));
			order.add("event end");
		});
		// This second invokeAndWait is queued after the posted task, so it marks where the first
		// event's follow-up work ends.
		UiInvoker.invokeAndWait(() -> order.add("next event"));
		assertEquals("[invoked, event end, posted, next event]", order.toString());
	}

	@Test
	public void aFailureOnTheEventThreadReachesTheWaitingCaller() {
		final AppException failure = new AppException("no project open");
		try {
			UiInvoker.invokeAndWait(() -> {
				throw failure;
			});
			fail("the failure was lost");
		} catch (RuntimeException e) {
			assertSame(failure, e.getCause());
		}
	}
}
