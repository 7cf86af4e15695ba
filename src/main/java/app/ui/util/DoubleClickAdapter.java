/*
 * Mouse listener that tells single clicks from double clicks. A click starts a 250 ms Swing timer
 * and is delivered as a single click only if no second click comes first. Otherwise the second
 * click is delivered as a double click and the pending one is dropped. Press, release, enter and
 * exit go straight to overridable hooks.
 */
package app.ui.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Timer;

/**
 * Adapter class. Besides providing a means to discriminate single and double clicks, it also provides basic mouse
 * functionality.
 */

public abstract class DoubleClickAdapter implements MouseListener
{
	private static final long DOUBLE_CLICK_DELAY = 250;
	private final Timer timer;
	private MouseEvent pendingEvent;
	private long lastClickTime;

	public DoubleClickAdapter()
	{
		ActionListener singleClickDispatcher = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				((Timer) e.getSource()).stop();
				// The null check keeps a click that a double click has cancelled from being
				// delivered if the timer still fires.
				if (pendingEvent != null) {
					MouseEvent event = pendingEvent;
					pendingEvent = null;
					onSingleClick(event);
				}
			}
		};
		timer = new Timer((int) DOUBLE_CLICK_DELAY, singleClickDispatcher);
	}

	//-- MouseListener

	public final void mouseClicked(MouseEvent event) {
		long eventTime = System.currentTimeMillis();
		// Timing uses wall-clock time, not the event's timestamp. For example, clicks at 1000 and
		// 1200 ms differ by 200, which is less than 250, so they count as a double click.
		if ((eventTime - lastClickTime) < DOUBLE_CLICK_DELAY) {
			if (timer.isRunning()) {
				timer.stop();
			}
			pendingEvent = null;
			onDoubleClick(event);
		} else {
			pendingEvent = event;
			lastClickTime = eventTime;
			timer.start();
		}
	}

	//-- base onXXX methods, subclasses override what they want to listen to

	public void onSingleClick(MouseEvent event) {}
	public void onDoubleClick(MouseEvent event) {}
	public void onPress(MouseEvent event) {}
	public void onRelease(MouseEvent event) {}
	public void onEnter(MouseEvent event) {}
	public void onExit(MouseEvent event) {}

	//-- deferring to the onXXX methods
	
	public final void mousePressed(MouseEvent event) {
		onPress(event);
	}
	public final void mouseReleased(MouseEvent event) {
		onRelease(event);
	}
	public final void mouseEntered(MouseEvent event) {
		onEnter(event);
	}
	public final void mouseExited(MouseEvent event) {
		onExit(event);
	}

}
