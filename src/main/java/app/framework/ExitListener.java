/*
 * Callback through which a window is asked to shut down with a status code.
 */
package app.framework;

public interface ExitListener {
	void exit(int code);
}
