/*
 * Callback with one method that takes no arguments and returns nothing.
 */
package app.util;

public interface Handler
{
	public void handle();
}
