package app.ui.continuous.tool;

import chart.ui.continuous.ChartElement;
import app.ui.continuous.event.TransformedMouseListener;

import java.awt.Cursor;
import java.awt.event.KeyEvent;

/**
 * An interface for defining different tools for adjusting a visual element.
 */
public interface Tool
	extends TransformedMouseListener
{
	/**
	 * Specifies whatever action must be taken when the tool is activated.
	 */
	public void activate();

	/**
	 * Specifies the behavior of the tool upon deactivation.
	 */
	public void deactivate();

	/**
	 * Handles a key press.
	 * @param e
	 */
	public void keyPressed(KeyEvent e);

	/**
	 * Handles a key release.
	 * @param e
	 */
	public void keyReleased(KeyEvent e);

	/**
	 * Handles a typed key.
	 * @param e
	 */
	public void keyTyped(KeyEvent e);

	/**
	 * Returns the cursor associated with the tool.
     *
     * @return the cursor
	 */
	public Cursor getCursor();

	/**
	 * Returns the state associated with the tool.
	 * @return the state
	 */
	public ChartElement getState();
}
