/*
 * Callback interface through which a ContinuousEvent is passed to a handler.
 */
package app.ui.continuous.event;

public interface ContinuousEventListener {
	
	public void handle(ContinuousEvent evt);
}
