/*
 * Wraps a chart element as the event source, with a consumed flag that is set only when the event
 * is built.
 */
package app.ui.continuous.event;

import chart.ui.continuous.ChartElement;

import java.util.EventObject;

public class ContinuousEvent extends EventObject {
	
	boolean consumed;

	public ContinuousEvent(ChartElement element) {
		// The one-argument form marks the event as consumed.
		this(element,true);
	}
	
	
	public ContinuousEvent(ChartElement element, boolean consumed) {
		super(element);
		
		this.consumed = consumed;
	}
	
	public boolean isConsumed() {
		return consumed;
	}
}
